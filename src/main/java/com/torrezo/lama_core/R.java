package com.torrezo.lama_core;

public final class R {
    private R() {
    }

    public static final class string {

        public static int lama_core_state_connected = 2131624000;

        public static int lama_core_state_connecting = 2131624001;

        public static int lama_core_state_no_server = 2131624002;

        public static int lama_core_state_reconnecting = 2131624003;

        public static int lama_core_state_waiting_network = 2131624004;

        public static int lama_core_action_disconnect = 2131623995;

        public static int lama_core_action_disconnect_vpn = 2131623996;

        public static int lama_core_channel_name = 2131623997;

        public static int lama_core_notice_failed = 2131623998;

        public static int lama_core_notice_open_app = 2131623999;

        private string() {
        }
    }

}
