import sydebex.SydebexLocalization

class Werewolf {
	int order = 2
	boolean werewolf = true

	String getRoleName() { SydebexLocalization.getBundle("Jinro.properties").getString("role.werewolf") }
	int getPriority() { 1 }
}
