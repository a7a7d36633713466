/*
 * Serializable escrow period: start and end times as strings plus a list of Escrow tickets,
 * exposed through plain accessors.
 */
package com.teltatro.alley.data;

import java.io.Serializable;
import java.util.ArrayList;

public class EscrowInfo implements Serializable{
	private String escrowStartTime;
	private String escrowEndTime;
	private ArrayList<Escrow> ticketList;

	//--- Getter ----
	public String getEscrowStartTime(){
		return escrowStartTime;
	}
	
	public String getEscrowEndTime(){
		return escrowEndTime;
	}
	
	/**
	 * Joins both ends with " ~ ", so start and end give "start ~ end"; a field never set prints as
	 * null.
	 */
	public String getInterval() {
		return this.escrowStartTime + " ~ " + this.escrowEndTime;
	}
	
	public ArrayList<Escrow> getTicketList(){
		return ticketList;
	}
	
	//--- Setter ---
	public void setEscrowStartTime(String escrowStartTime){
		this.escrowStartTime = escrowStartTime;
	}
	
	public void setEscrowEndTime(String escrowEndTime){
		this.escrowEndTime = escrowEndTime;
	}
	
	public void setTicketList(ArrayList<Escrow> ticketList){
		this.ticketList = ticketList;
	}
	
}
