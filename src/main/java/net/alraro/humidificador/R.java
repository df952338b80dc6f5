package net.alraro.humidificador;

public final class R {
    private R() {}

    public static final class style {
        public static int Tema = 0x7f0a0004;
        private style() {}
    }

    public static final class drawable {
        public static int icono_frente = 0x7f040006;
        public static int triskel = 0x7f040014;
        private drawable() {}
    }

    public static final class color {
        public static int noche = 0x7f020004;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int nombre_app = 0x7f090054;
        private string() {}
    }

}
