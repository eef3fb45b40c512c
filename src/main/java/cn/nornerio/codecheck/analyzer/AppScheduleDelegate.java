/*
 * Maps analyzer display names to fixed integer schedule values through a nested enum and matches
 * names without regard to case; both getSchedule overloads return 0 for a name missing from the
 * table, such as "C Binary Analyzer" or "Bazel Package Analyzer".
 */
package cn.nornerio.codecheck.analyzer;

public class AppScheduleDelegate {

	enum AnalyzerSchedule {

		POM("Pom parse Analyzer", 72),
		PHP("Php package Analyzer", 78),
		JAR("Jar Analyzer", 80),
		JS("Node.js Package Analyzer", 76),
		PYTHON("Python Package Analyzer", 74),
		ARCHIVE("Archive Analyzer", 20);

		private int schedule;
		private String analyzerName;

		AnalyzerSchedule(String analyzerName, int schedule) {
			this.schedule = schedule;
			this.analyzerName = analyzerName;
		}

		public final int getSchedule() {
			return schedule;
		}

		public final String getAnalyzerName() {
			return analyzerName;
		}

		/**
		 * Scans the constants in declaration order and returns the first whose name matches
		 * ignoring case, or null when none does.
		 */
		public static AnalyzerSchedule getScheduleByAnalyzerName(String analyzerName) {
			for (AnalyzerSchedule analyzerSchedule : values()) {
				if (analyzerSchedule.getAnalyzerName().equalsIgnoreCase(analyzerName)) {
					return analyzerSchedule;
				}
			}
			return null;
		}
	}

	public int getSchedule(Analyzer analyzer) {
		AnalyzerSchedule analyzerSchedule = AnalyzerSchedule.getScheduleByAnalyzerName(analyzer.getName());
		// An unknown name yields schedule 0 rather than null, so callers always get an int.
		if (null == analyzerSchedule) {
			return 0;
		}
		return analyzerSchedule.getSchedule();
	}

	public int getSchedule(String analyzerName) {
		AnalyzerSchedule analyzerSchedule = AnalyzerSchedule.getScheduleByAnalyzerName(analyzerName);
		if (null == analyzerSchedule) {
			return 0;
		}
		return analyzerSchedule.getSchedule();
	}
}
