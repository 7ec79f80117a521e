package com.dralaria.android.spaceagency;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int splash_screen=0x7f020001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class id {
        public static final int action_settings=0x7f090002;
        public static final int imageView1=0x7f090001;
        public static final int selectLevelID=0x7f090000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int splash_screen=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class raw {
        public static final int air_pressure_release=0x7f040000;
        public static final int air_pressure_short_hiss=0x7f040001;
        public static final int all_systems_nominal=0x7f040002;
        public static final int aproaching_engine_cutoff=0x7f040003;
        public static final int batteries_low=0x7f040004;
        public static final int booster_sep=0x7f040005;
        public static final int build_module_attach_l=0x7f040006;
        public static final int build_module_attach_m=0x7f040007;
        public static final int build_module_attach_s=0x7f040008;
        public static final int build_module_rejected=0x7f040009;
        public static final int build_module_seperate=0x7f04000a;
        public static final int build_parts_submenu=0x7f04000b;
        public static final int button_click=0x7f04000c;
        public static final int camera=0x7f04000d;
        public static final int click1=0x7f04000e;
        public static final int click2=0x7f04000f;
        public static final int collision=0x7f040010;
        public static final int countdown_1=0x7f040011;
        public static final int countdown_10=0x7f040012;
        public static final int countdown_11=0x7f040013;
        public static final int countdown_12=0x7f040014;
        public static final int countdown_2=0x7f040015;
        public static final int countdown_20=0x7f040016;
        public static final int countdown_3=0x7f040017;
        public static final int countdown_4=0x7f040018;
        public static final int countdown_5=0x7f040019;
        public static final int countdown_6=0x7f04001a;
        public static final int countdown_7=0x7f04001b;
        public static final int countdown_8=0x7f04001c;
        public static final int countdown_9=0x7f04001d;
        public static final int crew_module_sep=0x7f04001e;
        public static final int dock_switch_click=0x7f04001f;
        public static final int docking=0x7f040020;
        public static final int docking_short=0x7f040021;
        public static final int docking_successful=0x7f040022;
        public static final int door=0x7f040023;
        public static final int double_tap=0x7f040024;
        public static final int engine_cutoff=0x7f040025;
        public static final int engine_start=0x7f040026;
        public static final int explosion_1=0x7f040027;
        public static final int explosion_2=0x7f040028;
        public static final int explosion_3=0x7f040029;
        public static final int explosion_4=0x7f04002a;
        public static final int fairing_sep=0x7f04002b;
        public static final int fuel_pump=0x7f04002c;
        public static final int help=0x7f04002d;
        public static final int launch=0x7f04002e;
        public static final int lift_off=0x7f04002f;
        public static final int lift_off_booster=0x7f040030;
        public static final int light_speed=0x7f040031;
        public static final int menu=0x7f040032;
        public static final int mission_complete=0x7f040033;
        public static final int mission_failed=0x7f040034;
        public static final int motor_l=0x7f040035;
        public static final int motor_m=0x7f040036;
        public static final int motor_s=0x7f040037;
        public static final int motor_start=0x7f040038;
        public static final int navicomp_key_beep=0x7f040039;
        public static final int navicomp_offline=0x7f04003a;
        public static final int navicomp_online=0x7f04003b;
        public static final int navicomp_power_off=0x7f04003c;
        public static final int navicomp_power_on=0x7f04003d;
        public static final int navicomp_rebooting=0x7f04003e;
        public static final int neon_light_1=0x7f04003f;
        public static final int neon_light_2=0x7f040040;
        public static final int no_power=0x7f040041;
        public static final int ocean=0x7f040042;
        public static final int out_of_time=0x7f040043;
        public static final int parachute_cowl=0x7f040044;
        public static final int parachute_deployed=0x7f040045;
        public static final int parachute_enabled=0x7f040046;
        public static final int parachute_flap=0x7f040047;
        public static final int parachute_open=0x7f040048;
        public static final int payload_released=0x7f040049;
        public static final int quindar_1=0x7f04004a;
        public static final int quindar_2=0x7f04004b;
        public static final int roll_program=0x7f04004c;
        public static final int seconds_10=0x7f04004d;
        public static final int seconds_60=0x7f04004e;
        public static final int seperate=0x7f04004f;
        public static final int skirt_sep=0x7f040050;
        public static final int space=0x7f040051;
        public static final int spark_ignitor=0x7f040052;
        public static final int splash=0x7f040053;
        public static final int stage_sep=0x7f040054;
        public static final int station_position=0x7f040055;
        public static final int successful_landing=0x7f040056;
        public static final int textures_game_common=0x7f040057;
        public static final int textures_game_interiors=0x7f040058;
        public static final int textures_game_module=0x7f040059;
        public static final int textures_menu=0x7f04005a;
        public static final int thruster=0x7f04005b;
        public static final int thrusters_low=0x7f04005c;
        public static final int tower_cleared=0x7f04005d;
        public static final int undock=0x7f04005e;
        public static final int vehicle_falling=0x7f04005f;
        public static final int waypoint=0x7f040060;
    }
    public static final class string {
        public static final int action_settings=0x7f070000;
        public static final int app_name=0x7f070001;
        public static final int hello_world=0x7f070002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
