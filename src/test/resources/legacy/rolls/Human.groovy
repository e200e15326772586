class Human {
	String getRollName() { "Human" }
	int getPriority() { 0 }
}
