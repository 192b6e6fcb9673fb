package net.cynoro.chainchronicleTW.dev523.res;

public final class R
{
    private R() {
    }
    
    public static final class drawable
    {
        public static final int app_icon_background = 2130968576;
        
        private drawable() {
        }
    }
    
    public static final class mipmap
    {
        public static final int app_icon = 2131230720;
        public static final int app_icon_foreground = 2131230721;
        public static final int app_icon_round = 2131230722;
        
        private mipmap() {
        }
    }
    
    public static final class raw
    {
        public static final int ic_small = 2131296258;
        public static final int pushsound00 = 2131296259;
        
        private raw() {
        }
    }
}
