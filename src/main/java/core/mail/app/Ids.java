package core.mail.app;

/** The app's id resources under the names the code calls. */
public final class Ids {
    public static final int wbv = R.id.wbv;
    public static final int txt = R.id.txt;
    public static final int txt_hint = R.id.txt_hint;
    public static final int txt_preview = R.id.txt_preview;
    public static final int chk = R.id.chk;
    public static final int lyt_preview = R.id.lyt_preview;
    public static final int fragment_container = R.id.fragment_container;
    public static final int edt = R.id.edt;
    public static final int edt_level = R.id.edt_level;
    public static final int edt_name = R.id.edt_name;
    public static final int btn_save = R.id.btn_save;
    public static final int icon = R.id.icon;
    public static final int txt_name = R.id.txt_name;
    public static final int txt_sound = R.id.txt_sound;
    public static final int menu_add = R.id.menu_add;
    public static final int menu_delete = R.id.menu_delete;
    public static final int menu_save = R.id.menu_save;
    public static final int img_icon = R.id.img_icon;
    public static final int chk_use_app_reply_forward = R.id.chk_use_app_reply_forward;
    public static final int txt_sender = R.id.txt_sender;
    public static final int txt_subject = R.id.txt_subject;
    public static final int txt_date = R.id.txt_date;
    public static final int btn_close = R.id.btn_close;
    public static final int btn_open_app = R.id.btn_open_app;
    public static final int menu_reply = R.id.menu_reply;
    public static final int menu_reply_all = R.id.menu_reply_all;
    public static final int menu_forward = R.id.menu_forward;
    public static final int edt_to = R.id.edt_to;
    public static final int edt_cc = R.id.edt_cc;
    public static final int edt_subject = R.id.edt_subject;
    public static final int edt_body = R.id.edt_body;
    public static final int edt_original_body = R.id.edt_original_body;
    public static final int chk_attach_body = R.id.chk_attach_body;
    public static final int btn_switch_to_app = R.id.btn_switch_to_app;
    public static final int menu_send = R.id.menu_send;
    public static final int name = R.id.name;
    public static final int email = R.id.email;
    public static final int btn_send = R.id.btn_send;
    public static final int btn_cancel = R.id.btn_cancel;
    public static final int img_mic = R.id.img_mic;
    public static final int btn_canned = R.id.btn_canned;
    public static final int lyt_popup = R.id.lyt_popup;
    public static final int divider = R.id.divider;
    public static final int txt_message = R.id.txt_message;
    public static final int lyt_buttons = R.id.lyt_buttons;
    public static final int btn_reply = R.id.btn_reply;
    public static final int btn_dismiss = R.id.btn_dismiss;
    public static final int btn_open = R.id.btn_open;
    public static final int edt_description = R.id.edt_description;
    public static final int edt_email = R.id.edt_email;
    public static final int edt_server = R.id.edt_server;
    public static final int edt_port = R.id.edt_port;
    public static final int chk_ssl = R.id.chk_ssl;
    public static final int edt_user = R.id.edt_user;
    public static final int edt_password = R.id.edt_password;
    public static final int btn_upgrade = R.id.btn_upgrade;
    public static final int transparency = R.id.transparency;
    public static final int rounded_corners = R.id.rounded_corners;
    public static final int divider_color = R.id.divider_color;
    public static final int title_text_color = R.id.title_text_color;
    public static final int title_text_size = R.id.title_text_size;
    public static final int subject_text_color = R.id.subject_text_color;
    public static final int subject_text_size = R.id.subject_text_size;
    public static final int message_text_color = R.id.message_text_color;
    public static final int message_text_size = R.id.message_text_size;
    public static final int button_row_style = R.id.button_row_style;
    public static final int button_style = R.id.button_style;
    public static final int button_color = R.id.button_color;
    public static final int button_text_color = R.id.button_text_color;
    public static final int menu_preview = R.id.menu_preview;
    public static final int skb = R.id.skb;

    private Ids() {
    }
}
