class Actor {
	String name
	String skypeid
	State state = new State(name: "alive", priority: 1)
	def roll = new Human()

	String getRollName() { roll.getRollName() }
}
