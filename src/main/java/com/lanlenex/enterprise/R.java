package com.lanlenex.enterprise;

public final class R {

	public static final class drawable {
		public static final int icon = 0x7f02003d;
	}

	public static final class string {
		public static final int byteShort = 0x7f050001;
		public static final int gigabyteShort = 0x7f050004;
		public static final int kilobyteShort = 0x7f050002;
		public static final int lib_name = 0x7f050000;
		public static final int megabyteShort = 0x7f050003;
		public static final int petabyteShort = 0x7f050006;
		public static final int terabyteShort = 0x7f050005;
	}
}
