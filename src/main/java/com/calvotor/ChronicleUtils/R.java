package com.calvotor.ChronicleUtils;

/**
Resource IDs of the application.
*/
public final class R
{

	private R()
	{
	}

	public static final class string
	{

		/** String containing the application's name. */
		public static final int app_name = 0x7f0b0005;


		private string()
		{
		}
	}


}
