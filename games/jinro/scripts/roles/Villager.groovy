import sydebex.SydebexLocalization

class Villager {
	int order = 1
	boolean werewolf = false

	String getRoleName() { SydebexLocalization.getBundle("Jinro.properties").getString("role.villager") }
	int getPriority() { 0 }
}
