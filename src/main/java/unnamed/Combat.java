package unnamed;

public final class Combat {
	/**
	 * Margin of r.attack over the actor's total agility, never less than 1.
	 */
	public static int getEffectiveAttack(Actor actor, RecordData r) {
		return r.attack > GameState.getInstance().totalAgility(actor)
			? r.attack - GameState.getInstance().totalAgility(actor)
			: 1;
	}

	public static int getMaxHp(Skill skill) {
		return skill.damage;
	}

	public static int getMaxMp(Skill skill) {
		return skill.mpCost;
	}

	public static int getSpeed(Skill skill) {
		return skill.heal;
	}

	public static int getBasePower(ObjectDef item) {
		return item.defense;
	}

	public static int getPowerBonus(ObjectDef item, Actor actor) {
		// Bonus is item.range percent of actor.mpBase, truncated. For example, 50 and 30 give 15;
		// results at or below 0 give 0.
		return item.range * actor.mpBase / 100 > 0
			? item.range * actor.mpBase / 100
			: 0;
	}

	public static int getBaseDefense(ObjectDef item) {
		return item.speed;
	}

	public static int getDefenseBonus(ObjectDef item, Actor actor) {
		return item.level * actor.hpBase / 100 > 0
			? item.level * actor.hpBase / 100
			: 0;
	}

	public static int getDefense(Skill skill) {
		return skill.guard;
	}

	/**
	 * Margin of the actor's total defense over r.defense, never less than 1.
	 */
	public static int getEffectiveDefense(RecordData r, Actor actor) {
		return GameState.getInstance().totalDefense(actor) > r.defense
			? GameState.getInstance().totalDefense(actor) - r.defense
			: 1;
	}
}
