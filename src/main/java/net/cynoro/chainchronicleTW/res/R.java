package net.cynoro.chainchronicleTW.res;

public final class R {

	private R() {
		// Not used
	}

	public static final class drawable {

		private drawable() {
			// Not used
		}

		public final static int app_icon_background = 0x7f050000;

	}

	public static final class mipmap {

		private mipmap() {
			// Not used
		}

		public final static int app_icon = 0x7f090000;

		public final static int app_icon_foreground = 0x7f090001;

		public final static int app_icon_round = 0x7f090002;

	}

	public static final class raw {

		private raw() {
			// Not used
		}

		public final static int ic_small = 0x7f0a0000;

		public final static int pushsound00 = 0x7f0a0001;

	}

}
