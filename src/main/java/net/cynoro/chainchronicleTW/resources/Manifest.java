/*
 * Exposes one app-specific permission name as a compile-time string constant.
 */
package net.cynoro.chainchronicleTW.resources;

public final class Manifest { 
	public static final class permission { 
		public static final java.lang.String C2D_MESSAGE="net.cynoro.chainchronicleTW.permission.C2D_MESSAGE";
	} 
}
