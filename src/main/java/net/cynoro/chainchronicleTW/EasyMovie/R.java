package net.cynoro.chainchronicleTW.EasyMovie;

public final class R {

	private R() {
		// Not used
	}

}
