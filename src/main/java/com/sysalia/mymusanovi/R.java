package com.sysalia.mymusanovi;

public final class R {
	private R() {}

	public static final class color {
		private color() {}
		public static int mist = 0x7f020004;
		public static int navy = 0x7f020005;
		public static int teal = 0x7f020008;
	}

	public static final class drawable {
		private drawable() {}
		public static int accueil_famille_medecin = 0x7f040001;
		public static int musanovi_logo = 0x7f040008;
		public static int musanovi_logo_mark = 0x7f040009;
		public static int splash_blank = 0x7f040017;
	}

	public static final class font {
		private font() {}
		public static int lato_bold = 0x7f050000;
		public static int lato_regular = 0x7f050001;
		public static int montserrat_bold = 0x7f050002;
		public static int montserrat_semibold = 0x7f050003;
		public static int fraunces = 0x7f050004;
	}

	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 0x7f090000;
		public static int ic_launcher_foreground = 0x7f090001;
		public static int ic_launcher_round = 0x7f090002;
	}

	public static final class string {
		private string() {}
		public static int app_name = 0x7f0a0001;
	}

	public static final class style {
		private style() {}
		public static int Theme_MyMusanovi = 0x7f0b000a;
	}
}
