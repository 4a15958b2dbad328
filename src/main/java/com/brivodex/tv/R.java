package com.brivodex.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 2130968576;
        public static int bear_p1_idle = 2130968577;
        public static int bear_p1_win = 2130968578;
        public static int bear_p2_idle = 2130968579;
        public static int bear_p2_win = 2130968580;
        public static int bg_kitchen = 2130968581;
        public static int friend_badger_art = 2130968582;
        public static int friend_badger_card = 2130968583;
        public static int friend_badger_icon = 2130968584;
        public static int friend_badger_thumb = 2130968585;
        public static int friend_beaver_art = 2130968586;
        public static int friend_beaver_card = 2130968587;
        public static int friend_beaver_icon = 2130968588;
        public static int friend_beaver_thumb = 2130968589;
        public static int friend_bee_art = 2130968590;
        public static int friend_bee_card = 2130968591;
        public static int friend_bee_icon = 2130968592;
        public static int friend_bee_thumb = 2130968593;
        public static int friend_crow_art = 2130968594;
        public static int friend_crow_card = 2130968595;
        public static int friend_crow_icon = 2130968596;
        public static int friend_crow_thumb = 2130968597;
        public static int friend_hare_art = 2130968598;
        public static int friend_hare_card = 2130968599;
        public static int friend_hare_icon = 2130968600;
        public static int friend_hare_thumb = 2130968601;
        public static int friend_heron_art = 2130968602;
        public static int friend_heron_card = 2130968603;
        public static int friend_heron_icon = 2130968604;
        public static int friend_heron_thumb = 2130968605;
        public static int friend_moose_art = 2130968606;
        public static int friend_moose_card = 2130968607;
        public static int friend_moose_icon = 2130968608;
        public static int friend_moose_thumb = 2130968609;
        public static int friend_otter_art = 2130968610;
        public static int friend_otter_card = 2130968611;
        public static int friend_otter_icon = 2130968612;
        public static int friend_otter_thumb = 2130968613;
        public static int friend_raccoon_art = 2130968614;
        public static int friend_raccoon_card = 2130968615;
        public static int friend_raccoon_icon = 2130968616;
        public static int friend_raccoon_thumb = 2130968617;
        public static int friend_squirrel_art = 2130968618;
        public static int friend_squirrel_card = 2130968619;
        public static int friend_squirrel_icon = 2130968620;
        public static int friend_squirrel_thumb = 2130968621;
        public static int logo_title = 2130968628;
        public static int sprite_honey_pour = 2130968642;
        public static int sprite_pancake = 2130968643;
        public static int tile_honey_on_0 = 2130968644;
        public static int tile_honey_on_1 = 2130968645;
        public static int tile_honey_on_2 = 2130968646;
        public static int tile_honey_on_3 = 2130968647;
        public static int tile_pan_empty = 2130968648;
        public static int tile_pancake_1 = 2130968649;
        public static int tile_pancake_2 = 2130968650;
        public static int tile_pancake_3 = 2130968651;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131230721;
        private string() {}
    }

    public static final class style {
        public static int Theme_BrivoDex = 2131296266;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131427328;
        private xml() {}
    }
}
