/*
 * Serializable holder for one escrow ticket, made of three strings (ticket number, price and
 * interval) that are read and written through plain accessors with no checks.
 */
package com.teltatro.alley.data;

import java.io.Serializable;

public class Escrow implements Serializable{
	private String ticketNum;
	private String price;
	private String interval;

	//--- Getter ----
	
	public String getTicketNum(){
		return ticketNum;
	}
	
	public String getPrice(){
		return price;
	}
	
	public String getInterval(){
		return interval;
	}
	
	//--- Setter ----
	
	public void setTicketNum(String ticketNum){
		this.ticketNum = ticketNum;
	}
	
	public void setPrice(String price){
		this.price = price;
	}
	
	public void setInterval(String interval){
		this.interval = interval;
	}
}
