package org.solderex.nautica;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f060041;

        private color() {}
    }

    public static final class drawable {
        public static int background = 0x7f080053;
        public static int carteggiosenzalimiti_5_1_1_1 = 0x7f08005c;
        public static int carteggiosenzalimiti_5_1_1_2 = 0x7f08005d;
        public static int carteggiosenzalimiti_5_1_1_3 = 0x7f08005e;
        public static int carteggiosenzalimiti_5_1_1_4 = 0x7f08005f;
        public static int carteggiosenzalimiti_5_1_1_5 = 0x7f080060;
        public static int carteggiosenzalimiti_5_1_1_6 = 0x7f080061;
        public static int carteggiosenzalimiti_5_1_2_1 = 0x7f080062;
        public static int carteggiosenzalimiti_5_1_2_2 = 0x7f080063;
        public static int carteggiosenzalimiti_5_1_2_3 = 0x7f080064;
        public static int carteggiosenzalimiti_5_1_2_4 = 0x7f080065;
        public static int carteggiosenzalimiti_5_1_2_5 = 0x7f080066;
        public static int carteggiosenzalimiti_5_1_3_1 = 0x7f080067;
        public static int carteggiosenzalimiti_5_1_3_2 = 0x7f080068;
        public static int carteggiosenzalimiti_5_1_3_3 = 0x7f080069;
        public static int carteggiosenzalimiti_5_1_3_4 = 0x7f08006a;
        public static int carteggiosenzalimiti_5_1_3_5 = 0x7f08006b;
        public static int carteggiosenzalimiti_5_1_3_6 = 0x7f08006c;
        public static int carteggiosenzalimiti_5_1_4_1 = 0x7f08006d;
        public static int carteggiosenzalimiti_5_1_4_2 = 0x7f08006e;
        public static int carteggiosenzalimiti_5_1_4_3 = 0x7f08006f;
        public static int carteggiosenzalimiti_5_1_4_4 = 0x7f080070;
        public static int carteggiosenzalimiti_5_1_4_5 = 0x7f080071;
        public static int carteggiosenzalimiti_5_2_1_1 = 0x7f080072;
        public static int carteggiosenzalimiti_5_2_1_2 = 0x7f080073;
        public static int carteggiosenzalimiti_5_2_1_3 = 0x7f080074;
        public static int carteggiosenzalimiti_5_2_1_4 = 0x7f080075;
        public static int carteggiosenzalimiti_5_2_1_5 = 0x7f080076;
        public static int carteggiosenzalimiti_5_2_2_1 = 0x7f080077;
        public static int carteggiosenzalimiti_5_2_2_2 = 0x7f080078;
        public static int carteggiosenzalimiti_5_2_2_3 = 0x7f080079;
        public static int carteggiosenzalimiti_5_2_2_4 = 0x7f08007a;
        public static int carteggiosenzalimiti_5_2_2_5 = 0x7f08007b;
        public static int carteggiosenzalimiti_5_2_3_1 = 0x7f08007c;
        public static int carteggiosenzalimiti_5_2_3_2 = 0x7f08007d;
        public static int carteggiosenzalimiti_5_2_3_3 = 0x7f08007e;
        public static int carteggiosenzalimiti_5_2_3_4 = 0x7f08007f;
        public static int carteggiosenzalimiti_5_2_3_5 = 0x7f080080;
        public static int carteggiosenzalimiti_5_2_4_1 = 0x7f080081;
        public static int carteggiosenzalimiti_5_2_4_2 = 0x7f080082;
        public static int carteggiosenzalimiti_5_2_4_3 = 0x7f080083;
        public static int carteggiosenzalimiti_5_2_4_4 = 0x7f080084;
        public static int carteggiosenzalimiti_5_2_4_5 = 0x7f080085;
        public static int carteggiosenzalimiti_5_3_1_1 = 0x7f080086;
        public static int carteggiosenzalimiti_5_3_1_10 = 0x7f080087;
        public static int carteggiosenzalimiti_5_3_1_2 = 0x7f080088;
        public static int carteggiosenzalimiti_5_3_1_3 = 0x7f080089;
        public static int carteggiosenzalimiti_5_3_1_4 = 0x7f08008a;
        public static int carteggiosenzalimiti_5_3_1_5 = 0x7f08008b;
        public static int carteggiosenzalimiti_5_3_1_6 = 0x7f08008c;
        public static int carteggiosenzalimiti_5_3_1_7 = 0x7f08008d;
        public static int carteggiosenzalimiti_5_3_1_8 = 0x7f08008e;
        public static int carteggiosenzalimiti_5_3_1_9 = 0x7f08008f;
        public static int carteggiosenzalimiti_5_3_2_1 = 0x7f080090;
        public static int carteggiosenzalimiti_5_3_2_2 = 0x7f080091;
        public static int carteggiosenzalimiti_5_3_2_3 = 0x7f080092;
        public static int carteggiosenzalimiti_5_3_2_4 = 0x7f080093;
        public static int carteggiosenzalimiti_5_3_2_5 = 0x7f080094;
        public static int carteggiosenzalimiti_5_3_2_6 = 0x7f080095;
        public static int carteggiosenzalimiti_5_3_2_7 = 0x7f080096;
        public static int carteggiosenzalimiti_5_3_3_1 = 0x7f080097;
        public static int carteggiosenzalimiti_5_3_3_2 = 0x7f080098;
        public static int carteggiosenzalimiti_5_3_3_3 = 0x7f080099;
        public static int carteggiosenzalimiti_5_3_3_4 = 0x7f08009a;
        public static int carteggiosenzalimiti_5_3_3_5 = 0x7f08009b;
        public static int carteggiosenzalimiti_5_3_3_6 = 0x7f08009c;
        public static int carteggiosenzalimiti_5_3_3_7 = 0x7f08009d;
        public static int carteggiosenzalimiti_5_3_4_1 = 0x7f08009e;
        public static int carteggiosenzalimiti_5_3_4_2 = 0x7f08009f;
        public static int carteggiosenzalimiti_5_3_4_3 = 0x7f0800a0;
        public static int carteggiosenzalimiti_5_3_4_4 = 0x7f0800a1;
        public static int carteggiosenzalimiti_5_3_4_5 = 0x7f0800a2;
        public static int carteggiosenzalimiti_5_4_1_1 = 0x7f0800a3;
        public static int carteggiosenzalimiti_5_4_1_10 = 0x7f0800a4;
        public static int carteggiosenzalimiti_5_4_1_11 = 0x7f0800a5;
        public static int carteggiosenzalimiti_5_4_1_12 = 0x7f0800a6;
        public static int carteggiosenzalimiti_5_4_1_13 = 0x7f0800a7;
        public static int carteggiosenzalimiti_5_4_1_14 = 0x7f0800a8;
        public static int carteggiosenzalimiti_5_4_1_15 = 0x7f0800a9;
        public static int carteggiosenzalimiti_5_4_1_16 = 0x7f0800aa;
        public static int carteggiosenzalimiti_5_4_1_17 = 0x7f0800ab;
        public static int carteggiosenzalimiti_5_4_1_18 = 0x7f0800ac;
        public static int carteggiosenzalimiti_5_4_1_2 = 0x7f0800ad;
        public static int carteggiosenzalimiti_5_4_1_3 = 0x7f0800ae;
        public static int carteggiosenzalimiti_5_4_1_4 = 0x7f0800af;
        public static int carteggiosenzalimiti_5_4_1_5 = 0x7f0800b0;
        public static int carteggiosenzalimiti_5_4_1_6 = 0x7f0800b1;
        public static int carteggiosenzalimiti_5_4_1_7 = 0x7f0800b2;
        public static int carteggiosenzalimiti_5_4_1_8 = 0x7f0800b3;
        public static int carteggiosenzalimiti_5_4_1_9 = 0x7f0800b4;
        public static int carteggiosenzalimiti_5_4_2_1 = 0x7f0800b5;
        public static int carteggiosenzalimiti_5_4_2_2 = 0x7f0800b6;
        public static int carteggiosenzalimiti_5_4_2_3 = 0x7f0800b7;
        public static int carteggiosenzalimiti_5_4_2_4 = 0x7f0800b8;
        public static int carteggiosenzalimiti_5_4_2_5 = 0x7f0800b9;
        public static int carteggiosenzalimiti_5_4_2_6 = 0x7f0800ba;
        public static int carteggiosenzalimiti_5_4_3_1 = 0x7f0800bb;
        public static int carteggiosenzalimiti_5_4_3_2 = 0x7f0800bc;
        public static int carteggiosenzalimiti_5_4_3_3 = 0x7f0800bd;
        public static int carteggiosenzalimiti_5_4_3_4 = 0x7f0800be;
        public static int carteggiosenzalimiti_5_4_3_5 = 0x7f0800bf;
        public static int carteggiosenzalimiti_5_4_3_6 = 0x7f0800c0;
        public static int carteggiosenzalimiti_5_4_3_7 = 0x7f0800c1;
        public static int carteggiosenzalimiti_5_4_3_8 = 0x7f0800c2;
        public static int carteggiosenzalimiti_5_4_4_1 = 0x7f0800c3;
        public static int carteggiosenzalimiti_5_4_4_2 = 0x7f0800c4;
        public static int carteggiosenzalimiti_5_4_4_3 = 0x7f0800c5;
        public static int carteggiosenzalimiti_5_4_4_4 = 0x7f0800c6;
        public static int carteggiosenzalimiti_5_4_4_5 = 0x7f0800c7;
        public static int carteggiosenzalimiti_5_5_1_1 = 0x7f0800c8;
        public static int carteggiosenzalimiti_5_5_1_2 = 0x7f0800c9;
        public static int carteggiosenzalimiti_5_5_1_3 = 0x7f0800ca;
        public static int carteggiosenzalimiti_5_5_3_1 = 0x7f0800cb;
        public static int carteggiosenzalimiti_5_5_3_2 = 0x7f0800cc;
        public static int carteggiosenzalimiti_5_5_4_1 = 0x7f0800cd;
        public static int carteggiosenzalimiti_5_6_1_1 = 0x7f0800ce;
        public static int carteggiosenzalimiti_5_6_1_2 = 0x7f0800cf;
        public static int carteggiosenzalimiti_5_6_3_1 = 0x7f0800d0;
        public static int carteggiosenzalimiti_5_6_3_2 = 0x7f0800d1;
        public static int carteggiosenzalimiti_5_6_3_3 = 0x7f0800d2;
        public static int carteggiosenzalimiti_5_6_4_1 = 0x7f0800d3;
        public static int carteggiosenzalimiti_5_7_1_1 = 0x7f0800d4;
        public static int carteggiosenzalimiti_5_7_1_2 = 0x7f0800d5;
        public static int carteggiosenzalimiti_5_7_3_1 = 0x7f0800d6;
        public static int carteggiosenzalimiti_5_7_3_2 = 0x7f0800d7;
        public static int carteggiosenzalimiti_5_7_4_1 = 0x7f0800d8;
        public static int carteggiosenzalimiti_5_8_1_1 = 0x7f0800d9;
        public static int carteggiosenzalimiti_5_8_1_2 = 0x7f0800da;
        public static int carteggiosenzalimiti_5_8_1_3 = 0x7f0800db;
        public static int carteggiosenzalimiti_5_8_1_4 = 0x7f0800dc;
        public static int carteggiosenzalimiti_5_8_1_5 = 0x7f0800dd;
        public static int carteggiosenzalimiti_5_8_1_6 = 0x7f0800de;
        public static int carteggiosenzalimiti_5_8_3_1 = 0x7f0800df;
        public static int carteggiosenzalimiti_5_8_3_2 = 0x7f0800e0;
        public static int carteggiosenzalimiti_5_8_3_3 = 0x7f0800e1;
        public static int carteggiosenzalimiti_5_8_4_1 = 0x7f0800e2;
        public static int colreg = 0x7f0800e3;
        public static int entro12miglia = 0x7f0800f9;
        public static int fig001 = 0x7f0800fa;
        public static int fig002 = 0x7f0800fb;
        public static int fig003 = 0x7f0800fc;
        public static int fig004 = 0x7f0800fd;
        public static int fig005 = 0x7f0800fe;
        public static int fig006 = 0x7f0800ff;
        public static int fig007 = 0x7f080100;
        public static int fig008 = 0x7f080101;
        public static int fig009 = 0x7f080102;
        public static int fig010 = 0x7f080103;
        public static int fig011 = 0x7f080104;
        public static int fig012 = 0x7f080105;
        public static int fig013 = 0x7f080106;
        public static int fig014 = 0x7f080107;
        public static int fig015 = 0x7f080108;
        public static int fig016 = 0x7f080109;
        public static int fig017 = 0x7f08010a;
        public static int fig018 = 0x7f08010b;
        public static int fig019 = 0x7f08010c;
        public static int fig020 = 0x7f08010d;
        public static int fig021 = 0x7f08010e;
        public static int fig022 = 0x7f08010f;
        public static int fig023 = 0x7f080110;
        public static int fig024 = 0x7f080111;
        public static int fig025 = 0x7f080112;
        public static int fig026 = 0x7f080113;
        public static int fig027 = 0x7f080114;
        public static int fig028 = 0x7f080115;
        public static int fig029 = 0x7f080116;
        public static int fig030 = 0x7f080117;
        public static int fig031 = 0x7f080118;
        public static int fig032 = 0x7f080119;
        public static int fig033 = 0x7f08011a;
        public static int fig034 = 0x7f08011b;
        public static int fig035 = 0x7f08011c;
        public static int fig036 = 0x7f08011d;
        public static int fig037 = 0x7f08011e;
        public static int fig038 = 0x7f08011f;
        public static int fig039 = 0x7f080120;
        public static int fig040 = 0x7f080121;
        public static int fig041 = 0x7f080122;
        public static int fig042 = 0x7f080123;
        public static int fig043 = 0x7f080124;
        public static int fig044 = 0x7f080125;
        public static int fig045 = 0x7f080126;
        public static int fig046 = 0x7f080127;
        public static int fig047 = 0x7f080128;
        public static int fig048 = 0x7f080129;
        public static int fig049 = 0x7f08012a;
        public static int fig050 = 0x7f08012b;
        public static int fig051 = 0x7f08012c;
        public static int fig052 = 0x7f08012d;
        public static int fig053 = 0x7f08012e;
        public static int fig054 = 0x7f08012f;
        public static int fig055 = 0x7f080130;
        public static int fig056 = 0x7f080131;
        public static int fig057 = 0x7f080132;
        public static int fig058 = 0x7f080133;
        public static int fig059 = 0x7f080134;
        public static int fig060 = 0x7f080135;
        public static int fig061 = 0x7f080136;
        public static int fig062 = 0x7f080137;
        public static int fig063 = 0x7f080138;
        public static int fig064 = 0x7f080139;
        public static int fig065 = 0x7f08013a;
        public static int fig066 = 0x7f08013b;
        public static int fig067 = 0x7f08013c;
        public static int fig068 = 0x7f08013d;
        public static int fig069 = 0x7f08013e;
        public static int fig070 = 0x7f08013f;
        public static int fig071 = 0x7f080140;
        public static int fig072 = 0x7f080141;
        public static int fig073 = 0x7f080142;
        public static int fig074 = 0x7f080143;
        public static int fig075 = 0x7f080144;
        public static int fig076 = 0x7f080145;
        public static int fig077 = 0x7f080146;
        public static int fig078 = 0x7f080147;
        public static int fig079 = 0x7f080148;
        public static int fig080 = 0x7f080149;
        public static int fig081 = 0x7f08014a;
        public static int fig082 = 0x7f08014b;
        public static int fig083 = 0x7f08014c;
        public static int fig084 = 0x7f08014d;
        public static int fig085 = 0x7f08014e;
        public static int fig086 = 0x7f08014f;
        public static int fig087 = 0x7f080150;
        public static int fig088 = 0x7f080151;
        public static int fig089 = 0x7f080152;
        public static int fig090 = 0x7f080153;
        public static int fig091 = 0x7f080154;
        public static int fig092 = 0x7f080155;
        public static int fig093 = 0x7f080156;
        public static int fig094 = 0x7f080157;
        public static int fig095 = 0x7f080158;
        public static int fig096 = 0x7f080159;
        public static int fig097 = 0x7f08015a;
        public static int fig098 = 0x7f08015b;
        public static int fig099 = 0x7f08015c;
        public static int fig100 = 0x7f08015d;
        public static int fig101 = 0x7f08015e;
        public static int fig102 = 0x7f08015f;
        public static int fig103 = 0x7f080160;
        public static int ic_launcher_background = 0x7f08016b;
        public static int ic_launcher_foreground = 0x7f08016c;
        public static int logo = 0x7f08016e;
        public static int mcondotta = 0x7f08016f;
        public static int meteorologia = 0x7f080170;
        public static int motore = 0x7f080171;
        public static int nautica = 0x7f080172;
        public static int navigazione = 0x7f080173;
        public static int normative = 0x7f080174;
        public static int oltrei12miglia = 0x7f080182;
        public static int sicurezza = 0x7f080183;
        public static int tscafo = 0x7f080187;
        public static int vela = 0x7f080188;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e0020;

        private string() {}
    }

    public static final class style {
        public static int OdysseusTheme = 0x7f0f00ac;
        public static int Theme_App_Starting = 0x7f0f0100;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f110000;

        private xml() {}
    }
}
