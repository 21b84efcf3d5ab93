/*
 * Pairs a TwoPlayerActivity ACTION with a double amount in a Serializable value object with
 * getters and setters.
 */
package com.velratix.pocketbattles;

import com.velratix.pocketbattles.TwoPlayerActivity.ACTION;

import java.io.Serializable;

public class BattleInfo implements Serializable{
	
	private static final long serialVersionUID = -198374870856724248L;
	private ACTION action;
	private double amount;
	/**
	 * Leaves action null and amount 0.0 until the setters run, so toString then prints "Action =
	 * null, Amount = 0.0.".
	 */
	public BattleInfo(){}
	public BattleInfo(ACTION action, double amount){
		this.action = action;
		this.amount = amount;
	}
	public ACTION getAction(){
		return action;
	}
	public double getAmount(){
		return amount;
	}
	public void setAmount(double amount){this.amount = amount;}
	public void setAction(ACTION action){this.action = action;}
	public String toString(){
		String toReturn = "Action = ";
		toReturn+=action;
		toReturn+=", Amount = ";
		toReturn+=amount;
		toReturn+=".";
		return toReturn;
	}
}
