class Legacy {
	def actors = []
	def timename = ["night"]

	boolean addActor(String name, String skypeid) { actors << new Actor(name: name, skypeid: skypeid) }
	void dealRolls() { GM.deal(actors) }
}
