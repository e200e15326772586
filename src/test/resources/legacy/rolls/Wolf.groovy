class Wolf {
	String getRollName() { "Wolf" }
	int getPriority() { 1 }
}
