// The plainest werewolf game: one werewolf per four players, night kills and day votes.
import sydebex.SydebexGame
import sydebex.SydebexLocalization
import sydebex.SydebexSkype

class Jinro {
	def strings = SydebexLocalization.getBundle("Jinro.properties")
	def actors = []
	def timename = [strings.getString("time.night"), strings.getString("time.day")]
	def states = [new State(name: strings.getString("state.alive"), priority: 1), new State(name: strings.getString("state.dead"), priority: 0)]
	def firstvictim = null
	def choices = [:]	// chooser's name : target's name, in this phase

	String getNamebySkypeid(String skypeid) { actors.find { it.skypeid == skypeid }?.name }
	def getActor(String name) { actors.find { it.name == name } }
	boolean checkNameDuplication(String name) { getActor(name) == null }
	boolean addActor(String name, String skypeid) {
		synchronized (actors) {
			if (!checkNameDuplication(name)) return false
			actors << new Actor(name: name, skypeid: skypeid, state: states[0], role: SydebexGame.getRoles()[0])
			return true
		}
	}
	void removeActor(String name) {
		synchronized (actors) { actors.remove(getActor(name)) }
	}
	void addHistory(actor) { actor.history << [SydebexGame.day, SydebexGame.time, actor.state.name, actor.roleName] }
	def getStateNames() { states*.name }
	def getState(String name) { states.find { it.name == name } }
	def living() { actors.findAll { it.state == states[0] } }
	def mustChoose() {
		if (SydebexGame.time == 1) return living()
		if (SydebexGame.day == 1 && firstvictim != null) return []
		living().findAll { it.role.werewolf }
	}
	void tell(String key, Object... args) {
		def message = strings.getString(key, args)
		SydebexGame.addLog(message)
		SydebexSkype.noticeAll(message)
	}

	void dealRoles() {
		def roles = SydebexGame.getRoles()
		def shuffled = new ArrayList(actors)
		Collections.shuffle(shuffled)
		int count = Math.max(1, shuffled.size().intdiv(4))
		shuffled.eachWithIndex { actor, i -> actor.setRole(roles.find { it.newInstance().werewolf == (i < count) }) }
		actors.findAll { it.skypeid }.each { SydebexSkype.notice(it.skypeid, strings.getString("notice.role", it.roleName)) }
		def wolves = actors.findAll { it.role.werewolf }
		def ids = wolves.findAll { it.skypeid }*.skypeid
		if (ids) {
			def chat = SydebexSkype.notice(ids as String[], strings.getString("notice.wolves", wolves*.name.join(", ")))
			chat?.setTopic(strings.getString("topic.wolves"))
		}
		SydebexGame.day = 1
		SydebexGame.time = 0
		tell("notice.dealt")
	}

	synchronized void startPhase() {
		choices.clear()
		tell(SydebexGame.time == 0 ? "notice.night" : "notice.day")
	}

	synchronized void sendMessage(String name, String type, String target) {
		def actor = getActor(name)
		def chosen = getActor(target)
		if (!SydebexGame.onPhase || !(actor in mustChoose()) || !(chosen in living())) return
		if (type != (SydebexGame.time == 0 ? "kill" : "vote")) return
		choices[name] = target
	}

	synchronized boolean checkStep() { mustChoose().every { choices.containsKey(it.name) } }

	synchronized def getOptionList() {
		def type = SydebexGame.time == 0 ? "kill" : "vote"
		choices.collect { name, target -> [name, type, target] }
	}

	synchronized boolean endPhase() {
		def night = SydebexGame.time == 0
		def victim = null
		if (night && SydebexGame.day == 1 && firstvictim != null) {
			victim = firstvictim
		} else if (choices) {
			def counts = choices.values().countBy { it }
			def top = counts.values().max()
			def most = counts.findAll { it.value == top }.keySet() as List
			if (!night && most.size() > 1) {
				choices.clear()
				tell("notice.tie")
				return false
			}
			victim = getActor(most[0])
		}
		if (victim != null) {
			victim.state = states[1]
			tell(night ? "notice.killed" : "notice.executed", victim.name)
		} else {
			tell("notice.nobody")
		}
		actors.each { SydebexGame.addHistory(it) }
		def wolves = living().count { it.role.werewolf }
		if (wolves == 0)
			tell("notice.villagers")
		else if (wolves >= living().size() - wolves)
			tell("notice.werewolves")
		if (night) {
			SydebexGame.time = 1
		} else {
			SydebexGame.day++
			SydebexGame.time = 0
		}
		return true
	}
}

class Actor {
	String name
	String skypeid
	State state
	def role
	def history = []

	String getRoleName() { role.getRoleName() }
	void setRole(Class clazz) { role = clazz.newInstance() }
}

class State {
	String name
	int priority
}
