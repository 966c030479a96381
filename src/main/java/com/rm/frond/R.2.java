package com.rm.frond;

public final class R {

	private R() {
		// not instantiable
	}

	public static final class color {
		private color() {}
		public static int background = 0x7f020002;
		public static int emulator_background = 0x7f020005;
		public static int ic_launcher_background = 0x7f020006;
	}

	public static final class drawable {
		private drawable() {}
		public static int ic_activesync = 0x7f040000;
		public static int ic_apps = 0x7f040001;
		public static int ic_card_ejected = 0x7f040008;
		public static int ic_card_in = 0x7f040009;
		public static int ic_card_none = 0x7f04000a;
		public static int ic_card_out = 0x7f04000b;
		public static int ic_export = 0x7f04000c;
		public static int ic_folder = 0x7f04000d;
		public static int ic_hotsync = 0x7f04000e;
		public static int ic_keyboard = 0x7f04000f;
		public static int ic_launcher_foreground = 0x7f040010;
		public static int ic_launcher_monochrome = 0x7f040011;
		public static int ic_mic = 0x7f040012;
		public static int ic_notification = 0x7f040013;
		public static int ic_power = 0x7f040014;
		public static int ic_rotate_device = 0x7f040015;
		public static int ic_sort = 0x7f040016;
		public static int ic_volume_off = 0x7f040017;
		public static int ic_volume_up = 0x7f040018;
		public static int splash_blank = 0x7f040026;
	}

	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 0x7f080000;
		public static int ic_launcher_round = 0x7f080001;
	}

	public static final class string {
		private string() {}
		public static int app_name = 0x7f090003;
	}

	public static final class style {
		private style() {}
		public static int Theme_Frond = 0x7f0a0009;
		public static int Theme_Frond_Emulator = 0x7f0a000a;
	}
}
