/*
 * Reuses AttackTurnResult to report a heal, keeping the healed amount and resulting health in the
 * parent's defend-side fields and reading them back under heal names.
 */
package com.velratix.pocketbattles;

/**
 * Houses the current state of a healing turn to interact with the health indicator
 *
 */
public class HealTurnResult extends AttackTurnResult {
	
	//passes the two parameters of AttackTurnResult to the parent's constructor
	HealTurnResult(int ammountHealed, int currentHealth) {
		super(ammountHealed, currentHealth);
	}
	
	/**
	 * how much were you healed
	 * @return the amount the player was healed
	 */
	public int getAmmountHealed() {
		// Stored in the parent's damage-taken slot.
		return super.getDefendDamageTaken();
	}
	/**
	 * current health of your player
	 * @return the current health
	 */
	public int getCurrentHealth() {
		return super.getDefendCurrentHealthAfterDamage();
	}
}
