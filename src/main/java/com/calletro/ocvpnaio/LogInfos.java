/*
 * Holds a public, mutable list of LogInfo entries that starts empty.
 */
package com.calletro.ocvpnaio;

import java.util.ArrayList;
import java.util.List;

public class LogInfos {
	public List<LogInfo> logInfos = new ArrayList<>();
}
