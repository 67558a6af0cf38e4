package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cocos2d-x Lua bridge. There is no Lua here: it keeps, in order, each function
 * id and string that Lua would get and each function id that is released, so a run can read them.
 */
public class Cocos2dxLuaJavaBridge {
	public static final List<Integer> calledIds = new ArrayList<Integer>();
	public static final List<String> calledStrings = new ArrayList<String>();
	public static final List<Integer> releasedIds = new ArrayList<Integer>();

	/**
	 * The engine's versions are native and return an int; these only record.
	 */
	public static synchronized void callLuaFunctionWithString(int luaFunctionId, String value) {
		calledIds.add(luaFunctionId);
		calledStrings.add(value);
	}

	public static synchronized void releaseLuaFunction(int luaFunctionId) {
		releasedIds.add(luaFunctionId);
	}
}
