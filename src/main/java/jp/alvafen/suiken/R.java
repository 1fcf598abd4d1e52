package jp.alvafen.suiken;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int logo=0x7f020002;
    }
    public static final class id {
        public static final int address=0x7f050004;
        public static final int apart_name=0x7f050005;
        public static final int calc=0x7f050001;
        public static final int check_date=0x7f05000c;
        public static final int clear=0x7f050000;
        public static final int close=0x7f050003;
        public static final int current_value=0x7f05000e;
        public static final int cust_name=0x7f050007;
        public static final int format_bill=0x7f05001e;
        public static final int format_suido=0x7f05001d;
        public static final int information=0x7f050015;
        public static final int listview=0x7f050017;
        public static final int lower_price=0x7f050013;
        public static final int meter_number=0x7f050009;
        public static final int old_used=0x7f050011;
        public static final int paper_width=0x7f050019;
        public static final int prev_date=0x7f05000d;
        public static final int prev_value=0x7f05000f;
        public static final int print=0x7f050002;
        public static final int print_format=0x7f05001c;
        public static final int room_name=0x7f050006;
        public static final int select_title=0x7f050016;
        public static final int suido_number=0x7f050008;
        public static final int sum_price=0x7f050014;
        public static final int tantou=0x7f050018;
        public static final int under_water_calc_description=0x7f05000b;
        public static final int upper_price=0x7f050012;
        public static final int used=0x7f050010;
        public static final int water_calc_description=0x7f05000a;
        public static final int width_58=0x7f05001a;
        public static final int width_80=0x7f05001b;
    }
    public static final class layout {
        public static final int entry=0x7f030000;
        public static final int select=0x7f030001;
        public static final int settings=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
