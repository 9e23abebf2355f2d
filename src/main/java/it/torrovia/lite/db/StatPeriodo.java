/*
 * Holds one statistics row as values per day period: six fixed periods, four custom ones and a
 * total, all starting at zero.
 */
package it.torrovia.lite.db;

public class StatPeriodo {
	public double mattino = 0.0d;
	public double primo_pomeriggio = 0.0d;
	public double tardo_pomeriggio = 0.0d;
	public double sera = 0.0d;
	public double notte = 0.0d;
	public double digiuno = 0.0d;
	//periodi custom
	public double custom7 = 0.00d;
	public double custom8 = 0.00d;
	public double custom9 = 0.00d;
	public double custom10 = 0.00d;
	public double totale = 0.0d;
}
