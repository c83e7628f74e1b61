package com.example.mylinkspaste;

public final class R {

    private R() {}

    public static final class id {
        private id() {}

        public static int botonBuscar = 2131230806;
        public static int btnBorrar = 2131230809;
        public static int btnEditar = 2131230810;
        public static int btnFavorito = 2131230811;
        public static int contenedorResultados = 2131230838;
        public static int entradaCodigoDns = 2131230886;
        public static int progressBar = 2131231028;
        public static int textoElementoHistorial = 2131231130;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int item_history = 2131427373;
        public static int item_stream_button = 2131427374;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }

    public static final class drawable {
        private drawable() {}

        public static int history_item_background = 2131165284;
        public static int search_background = 2131165335;
        public static int stream_button_background = 2131165336;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }
}
