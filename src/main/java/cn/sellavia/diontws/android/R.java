package cn.sellavia.diontws.android;

public final class R {
	
	private R(){}
	
	public final static class mipmap {
		private mipmap(){}
		public static int ic_launcher=0x7f0e0009;
	}
	
	public final static class drawable{
		private drawable(){}
		public static int splash=0x7f07016f;
		public static int push=0x7f07015f;
	}
	
	public final static class style{
		private style(){}
		public static int DCloudActivityTheme=0x7f130129;
	}
	
	public final static class string{
		private string(){}
		public static int app_name=0x7f120143;
		public static int dcloud_privacy_prompt_title=0x7f120254;
		public static int dcloud_privacy_prompt_message=0x7f120252;
		public static int dcloud_privacy_prompt_accept_button_text=0x7f120250;
		public static int dcloud_privacy_prompt_refuse_button_text=0x7f120253;
		public static int dcloud_second_privacy_prompt_title=0x7f12025e;
		public static int dcloud_second_privacy_prompt_message=0x7f12025c;
		public static int dcloud_second_privacy_prompt_accept_button_text=0x7f12025b;
		public static int dcloud_second_privacy_prompt_refuse_button_text=0x7f12025d;
	}
}
