package br.com.pelveno.dmf_autocom2013;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int background_logo=0x7f020000;
        public static final int ddc3=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int logo=0x7f020003;
        public static final int logo2=0x7f020004;
        public static final int logo3=0x7f020005;
        public static final int logo4=0x7f020006;
        public static final int novo_logo=0x7f020007;
        public static final int photothumb=0x7f020008;
    }
    public static final class id {
        public static final int RelativeALTERAR=0x7f080009;
        public static final int RelativeDUAL=0x7f08000e;
        public static final int RelativeECF=0x7f08000c;
        public static final int RelativeIMG=0x7f080001;
        public static final int RelativeLABEL=0x7f080011;
        public static final int RelativeMAIN=0x7f080000;
        public static final int RelativeNFCe=0x7f080002;
        public static final int RelativeNOME=0x7f080004;
        public static final int RelativeTITULO=0x7f080007;
        public static final int action_settings=0x7f080016;
        public static final int btn_AlteraIP=0x7f08000a;
        public static final int btn_AlteraPORTA=0x7f08000b;
        public static final int btn_DUAL=0x7f08000f;
        public static final int btn_ECF=0x7f08000d;
        public static final int btn_NFCe=0x7f080010;
        public static final int imageView1=0x7f080003;
        public static final int lbl_IP=0x7f080012;
        public static final int lbl_Nome=0x7f080006;
        public static final int lbl_PORTA=0x7f080014;
        public static final int lbl_Titulo=0x7f080008;
        public static final int lbl_texto=0x7f080013;
        public static final int lbl_texto2=0x7f080015;
        public static final int tbx_Nome=0x7f080005;
    }
    public static final class layout {
        public static final int activity_dmf__auto_com2013=0x7f030000;
    }
    public static final class menu {
        public static final int dmf__auto_com2013=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int btn_AlteraIP=0x7f050006;
        public static final int btn_AlteraPORTA=0x7f050007;
        public static final int btn_AplicaIP=0x7f050008;
        public static final int btn_DUAL=0x7f050004;
        public static final int btn_ECF=0x7f050003;
        public static final int btn_NFCE=0x7f050009;
        public static final int btn_sobre=0x7f050005;
        public static final int descricao=0x7f050012;
        public static final int hintIP=0x7f050013;
        public static final int hintNome=0x7f050014;
        public static final int lbl_IP=0x7f05000d;
        public static final int lbl_Nome=0x7f05000a;
        public static final int lbl_NovoIP=0x7f05000f;
        public static final int lbl_PORTA=0x7f050011;
        public static final int lbl_Titulo=0x7f050002;
        public static final int lbl_atual=0x7f05000c;
        public static final int lbl_texto=0x7f05000e;
        public static final int lbl_texto2=0x7f050010;
        public static final int tbx_Nome=0x7f05000b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
