/*
 * Carries one battle turn's numbers in one of two shapes: an attack result with damage generated
 * and sustained, or a defend result with damage taken and health left. The constructor used fixes
 * the shape, the has-methods report which values apply, and setters may later fill fields of
 * either shape.
 */
package com.velratix.pocketbattles;

public class AttackTurnResult 
{
	private double damageGenerated;
	private int damageSustained;
	
	private int damageTaken;
	private int currentHealthAfterDamage;
	
	/**
	 * True for the attack shape and false for the defend shape; only the constructors set it, and
	 * no setter changes it.
	 */
	private boolean attack;
	private boolean assigned = false;
	
	/**
	 * Overload resolution picks this constructor only when the first argument is a double;
	 * AttackTurnResult(5, 3) with two ints builds a defend result instead.
	 */
	public AttackTurnResult(double damageGenerated, int damageSustained)
	{
		this.damageGenerated = damageGenerated;
		this.damageSustained = damageSustained;
		assigned = true;
		attack = true;
	}
	
	public AttackTurnResult(int damageTaken, int currentHealth)
	{
		this.damageTaken = damageTaken;
		this.currentHealthAfterDamage = currentHealth;
		assigned = true;
		attack = false;
	}
	
	protected boolean hasAttackDamageGenerated()
	{
		// True for the set the constructor filled, or for a value a setter made non-zero.
		return (this.attack || this.damageGenerated != 0);
	}
	
	protected boolean hasAttackDamageSustained()
	{
		return (this.attack || this.damageSustained != 0);
	}
	
	/**
	 * True for every defend result; on an attack result, true only after a setter stores a
	 * non-zero value, e.g. 4 gives true and 0 gives false.
	 */
	protected boolean hasDefendDamageTaken()
	{
		return (!this.attack || this.damageTaken != 0);
	}
	
	protected boolean hasDefendCurrentHealth()
	{
		return (!this.attack || this.currentHealthAfterDamage != 0);
	}
	
	protected double getAttackDamageGenerated()
	{
		return this.damageGenerated;
	}
	
	protected void setAttackDamageGenerated(double damageGenerated)
	{
		this.assigned = true;
		this.damageGenerated = damageGenerated;
	}
	
	protected int getAttackDamageSustained()
	{
		return this.damageSustained;
	}
	
	protected void setAttackDamageSustained(int damageSustained)
	{
		this.assigned = true;
		this.damageSustained = damageSustained;
	}
	
	protected int getDefendDamageTaken()
	{
		return this.damageTaken;
	}
	
	protected void setDefendDamageTaken(int damageTaken)
	{
		this.assigned = true;
		this.damageTaken = damageTaken;
	}
	
	protected int getDefendCurrentHealthAfterDamage()
	{
		return this.currentHealthAfterDamage;
	}
	
	protected void setDefendCurrentHealthAfterDamage(int currentHealth)
	{
		this.assigned = true;
		this.currentHealthAfterDamage = currentHealth;
	}
	
}
