package com.quavodex.bwaudio.cloud;

public final class R {
	private R() {}
	
	public static final class string {
		public static final int app_name = 2131492895;
		
		private string() {
			// Do Nothing
		}
		
	}
}
