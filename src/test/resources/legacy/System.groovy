class GM {
	static void deal(actors) { actors.each { it.roll = new Wolf() } }
}
