package com.meltaro.wellbeing;

/** Resource IDs for the widgets, icons and service metadata. */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_icon = 0x7f070000;
        public static int widget_add_background = 0x7f07002c;
        public static int widget_clock_background = 0x7f07002d;
        public static int widget_clock_background_amoled = 0x7f07002e;
        public static int widget_clock_background_forest = 0x7f07002f;
        public static int widget_clock_background_light = 0x7f070030;
        public static int widget_focus_background = 0x7f070031;
        public static int widget_usage_background = 0x7f070032;
        public static int widget_water_background = 0x7f070033;

        private drawable() {
        }
    }

    public static final class id {
        public static int clock_a = 0x7f08002c;
        public static int clock_ampm_a = 0x7f08002d;
        public static int clock_ampm_b = 0x7f08002e;
        public static int clock_b = 0x7f08002f;
        public static int clock_footer = 0x7f080030;
        public static int clock_label_a = 0x7f080031;
        public static int clock_label_b = 0x7f080032;
        public static int clock_root = 0x7f080033;
        public static int clock_sub_a = 0x7f080034;
        public static int clock_sub_b = 0x7f080035;
        public static int widget_add = 0x7f080064;
        public static int widget_detail = 0x7f080065;
        public static int widget_next = 0x7f080066;
        public static int widget_progress = 0x7f080067;
        public static int widget_root = 0x7f080068;
        public static int widget_updated = 0x7f080069;
        public static int widget_value = 0x7f08006a;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_clock_side = 0x7f0a0009;
        public static int widget_clock_stacked = 0x7f0a000a;
        public static int widget_focus = 0x7f0a000b;
        public static int widget_usage = 0x7f0a000c;
        public static int widget_water = 0x7f0a000d;

        private layout() {
        }
    }

    public static final class plurals {
        public static int focus_selected_apps = 0x7f0b0000;

        private plurals() {
        }
    }

    public static final class string {
        public static int clock_city_first = 0x7f0c000a;
        public static int clock_city_second = 0x7f0c000b;
        public static int clock_config_save = 0x7f0c000c;
        public static int clock_config_title = 0x7f0c000d;
        public static int focus_service_description = 0x7f0c0020;
        public static int focus_service_name = 0x7f0c0021;
        public static int widget_add_glass = 0x7f0c0023;
        public static int widget_add_glass_description = 0x7f0c0024;
        public static int widget_clock_footer = 0x7f0c0025;
        public static int widget_clock_name = 0x7f0c0026;
        public static int widget_focus_name = 0x7f0c0027;
        public static int widget_focus_preview = 0x7f0c0028;
        public static int widget_focus_title = 0x7f0c0029;
        public static int widget_usage_name = 0x7f0c002a;
        public static int widget_usage_preview = 0x7f0c002b;
        public static int widget_usage_title = 0x7f0c002c;
        public static int widget_water_name = 0x7f0c002d;
        public static int widget_water_preview = 0x7f0c002e;
        public static int widget_water_title = 0x7f0c002f;

        private string() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0f0000;
        public static int focus_accessibility_service = 0x7f0f0001;
        public static int update_file_paths = 0x7f0f0002;
        public static int widget_clock_info = 0x7f0f0003;
        public static int widget_focus_info = 0x7f0f0004;
        public static int widget_usage_info = 0x7f0f0005;
        public static int widget_water_info = 0x7f0f0006;

        private xml() {
        }
    }
}
