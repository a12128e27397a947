package talberen.dictdata.dictionary.english.thesaurus;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int btn_check = 0x7f020000;
        public static final int icon = 0x7f020001;
    }
    public static final class id {
        public static final int check_step1 = 0x7f050002;
        public static final int check_step2 = 0x7f050005;
        public static final int check_step3 = 0x7f050008;
        public static final int progress_step1 = 0x7f050001;
        public static final int progress_step2 = 0x7f050004;
        public static final int progress_step3 = 0x7f050007;
        public static final int step1 = 0x7f050000;
        public static final int step2 = 0x7f050003;
        public static final int step3 = 0x7f050006;
    }
    public static final class layout {
        public static final int main = 0x7f030000;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int copytosdcard = 0x7f040003;
        public static final int dict_install = 0x7f040002;
        public static final int dict_name = 0x7f040001;
        public static final int install_talberen = 0x7f040004;
        public static final int message_talberen = 0x7f040006;
        public static final int message_sdcard = 0x7f040008;
        public static final int message_uninstall = 0x7f040007;
        public static final int uninstall_dictdata = 0x7f040005;
    }
}
