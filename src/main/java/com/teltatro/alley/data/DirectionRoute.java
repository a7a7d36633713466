/*
 * Holds one route's start and end points and its polyline string through plain getters and
 * setters, with no checks; each field stays null until set.
 */
package com.teltatro.alley.data;

public class DirectionRoute {
	
	private DirectionLatLng startLocation;
	private DirectionLatLng endLocation;
	private String polyLine;
	
	public DirectionLatLng getEndLocation() {
		return endLocation;
	}
	public String getPolyLine() {
		return polyLine;
	}
	public DirectionLatLng getStartLocation() {
		return startLocation;
	}
	public void setEndLocation(DirectionLatLng endLocation) {
		this.endLocation = endLocation;
	}
	public void setPolyLine(String polyLine) {
		this.polyLine = polyLine;
	}
	public void setStartLocation(DirectionLatLng startLocation) {
		this.startLocation = startLocation;
	}
}
