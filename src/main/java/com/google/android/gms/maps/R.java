package com.google.android.gms.maps;

public final class R {
    private R() {}

    public static final class attr {
        public static final int ambientEnabled = 2130903084;
        public static final int backgroundColor = 2130903094;
        public static final int cameraBearing = 2130903115;
        public static final int cameraMaxZoomPreference = 2130903116;
        public static final int cameraMinZoomPreference = 2130903117;
        public static final int cameraTargetLat = 2130903118;
        public static final int cameraTargetLng = 2130903119;
        public static final int cameraTilt = 2130903120;
        public static final int cameraZoom = 2130903121;
        public static final int latLngBoundsNorthEastLatitude = 2130903217;
        public static final int latLngBoundsNorthEastLongitude = 2130903218;
        public static final int latLngBoundsSouthWestLatitude = 2130903219;
        public static final int latLngBoundsSouthWestLongitude = 2130903220;
        public static final int liteMode = 2130903245;
        public static final int mapId = 2130903248;
        public static final int mapType = 2130903249;
        public static final int uiCompass = 2130903371;
        public static final int uiMapToolbar = 2130903372;
        public static final int uiRotateGestures = 2130903373;
        public static final int uiScrollGestures = 2130903374;
        public static final int uiScrollGesturesDuringRotateOrZoom = 2130903375;
        public static final int uiTiltGestures = 2130903376;
        public static final int uiZoomControls = 2130903377;
        public static final int uiZoomGestures = 2130903378;
        public static final int useViewLifecycle = 2130903379;
        public static final int zOrderOnTop = 2130903392;

        private attr() {}
    }

    public static final class id {
        public static final int hybrid = 2131230893;
        public static final int none = 2131230971;
        public static final int normal = 2131230972;
        public static final int satellite = 2131230990;
        public static final int terrain = 2131231041;

        private id() {}
    }

    public static final class styleable {
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_backgroundColor = 1;
        public static final int MapAttrs_cameraBearing = 2;
        public static final int MapAttrs_cameraMaxZoomPreference = 3;
        public static final int MapAttrs_cameraMinZoomPreference = 4;
        public static final int MapAttrs_cameraTargetLat = 5;
        public static final int MapAttrs_cameraTargetLng = 6;
        public static final int MapAttrs_cameraTilt = 7;
        public static final int MapAttrs_cameraZoom = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 9;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 11;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 12;
        public static final int MapAttrs_liteMode = 13;
        public static final int MapAttrs_mapId = 14;
        public static final int MapAttrs_mapType = 15;
        public static final int MapAttrs_uiCompass = 16;
        public static final int MapAttrs_uiMapToolbar = 17;
        public static final int MapAttrs_uiRotateGestures = 18;
        public static final int MapAttrs_uiScrollGestures = 19;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 20;
        public static final int MapAttrs_uiTiltGestures = 21;
        public static final int MapAttrs_uiZoomControls = 22;
        public static final int MapAttrs_uiZoomGestures = 23;
        public static final int MapAttrs_useViewLifecycle = 24;
        public static final int MapAttrs_zOrderOnTop = 25;
        public static final int[] MapAttrs = {2130903084, 2130903094, 2130903115,
                2130903116, 2130903117, 2130903118, 2130903119, 2130903120,
                2130903121, 2130903217, 2130903218, 2130903219, 2130903220,
                2130903245, 2130903248, 2130903249, 2130903371, 2130903372,
                2130903373, 2130903374, 2130903375, 2130903376, 2130903377,
                2130903378, 2130903379, 2130903392};

        private styleable() {}
    }
}
