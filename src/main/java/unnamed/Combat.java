package unnamed;

public final class Combat {
	/**
	 * Margin of enemy.attack over totalDefense(hero), never less than 1.
	 */
	public static int getDamageToHero(Actor hero, RecordData enemy) {
		return enemy.attack > GameState.getInstance().totalDefense(hero)
			? enemy.attack - GameState.getInstance().totalDefense(hero)
			: 1;
	}

	public static int getDamage(Skill skill) {
		return skill.damage;
	}

	public static int getMpCost(Skill skill) {
		return skill.mpCost;
	}

	public static int getHeal(Skill skill) {
		return skill.heal;
	}

	public static int getFlatMp(ObjectDef item) {
		return item.mpRestore;
	}

	public static int getPercentMp(ObjectDef item, Actor actor) {
		// Amount is item.mpRestorePercent percent of actor.mpBase, truncated. For example, 50 and 30 give 15;
		// results at or below 0 give 0.
		return item.mpRestorePercent * actor.mpBase / 100 > 0
			? item.mpRestorePercent * actor.mpBase / 100
			: 0;
	}

	public static int getFlatHp(ObjectDef item) {
		return item.hpRestore;
	}

	public static int getPercentHp(ObjectDef item, Actor actor) {
		return item.hpRestorePercent * actor.hpBase / 100 > 0
			? item.hpRestorePercent * actor.hpBase / 100
			: 0;
	}

	public static int getGuard(Skill skill) {
		return skill.guard;
	}

	/**
	 * Margin of totalAttack(hero) over enemy.defense, never less than 1.
	 */
	public static int getDamageToEnemy(RecordData enemy, Actor hero) {
		return GameState.getInstance().totalAttack(hero) > enemy.defense
			? GameState.getInstance().totalAttack(hero) - enemy.defense
			: 1;
	}
}
