package br.com.dina.oauth.instagram;

public final class R {

    public static final class drawable {
        public static final int icon = 2130837702;
    }

    public static final class layout {
        public static final int main = 2130903106;
    }

    public static final class string {
        public static final int app_name = 2131099730;
        public static final int failed_auth = 2131099765;
        public static final int failed_get_access_token = 2131099766;
        public static final int failed_get_user_info = 2131099767;
        public static final int finalizing = 2131099768;
        public static final int getting_access_token = 2131099771;
        public static final int no = 2131099799;
        public static final int ssl_error = 2131099830;
        public static final int yes = 2131099852;
    }
}
