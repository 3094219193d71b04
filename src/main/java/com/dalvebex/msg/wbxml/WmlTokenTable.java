/*
 * Fills the shared token tables of AbstractTokenEncoder with WML codes, so the inherited encode
 * methods use them for tags, attributes and attribute values. The static block registers tag
 * names, then attribute names with their value prefixes, then substrings that encodeAttributeValue
 * may replace anywhere inside attribute values. It runs when the class is initialized, which
 * happens before the first instance exists, so any instance sees the filled tables. The constants
 * only carry the codes into the add methods.
 */
package com.dalvebex.msg.wbxml;

/*
 * This class contains the mapping of the WML token codes
 * to WML tags and attributes.
 */
public class WmlTokenTable extends AbstractTokenEncoder {

    /**
     * Tag codes, looked up by encodeTag and emitted as one byte; each is bound to its name only by
     * the static block, so declaration order has no effect.
     */
    private static final byte WML_TAG_A = 0x1c;
    private static final byte WML_TAG_ANCHOR = 0x22;
    private static final byte WML_TAG_ACCESS = 0x23;
    private static final byte WML_TAG_B = 0x24;
    private static final byte WML_TAG_BIG = 0x25;
    private static final byte WML_TAG_BR = 0x26;
    private static final byte WML_TAG_CARD = 0x27;
    private static final byte WML_TAG_DO = 0x28;
    private static final byte WML_TAG_EM = 0x29;
    private static final byte WML_TAG_FIELDSET = 0x2a;
    private static final byte WML_TAG_GO = 0x2b;
    private static final byte WML_TAG_HEAD = 0x2c;
    private static final byte WML_TAG_I = 0x2d;
    private static final byte WML_TAG_IMG = 0x2e;
    private static final byte WML_TAG_INPUT = 0x2f;
    private static final byte WML_TAG_META = 0x30;
    private static final byte WML_TAG_NOOP = 0x31;
    private static final byte WML_TAG_P = 0x20;
    private static final byte WML_TAG_POSTFIELD = 0x21;
    private static final byte WML_TAG_PRE = 0x1b;
    private static final byte WML_TAG_PREV = 0x32;
    private static final byte WML_TAG_ONEVENT = 0x33;
    private static final byte WML_TAG_OPTGROUP = 0x34;
    private static final byte WML_TAG_OPTION = 0x35;
    private static final byte WML_TAG_REFRESH = 0x36;
    private static final byte WML_TAG_SELECT = 0x37;
    private static final byte WML_TAG_SMALL = 0x38;
    private static final byte WML_TAG_STRONG = 0x39;
    private static final byte WML_TAG_TABLE = 0x1f;
    private static final byte WML_TAG_TD = 0x1d;
    private static final byte WML_TAG_TEMPLATE = 0x3b;
    private static final byte WML_TAG_TIMER = 0x3c;
    private static final byte WML_TAG_TR = 0x1e;
    private static final byte WML_TAG_U = 0x3d;
    private static final byte WML_TAG_WML = 0x3f;

    /**
     * Attribute codes go into a separate table from tag codes, so equal values do not collide:
     * WML_ATTR_HTTP_POST and WML_TAG_A are both 0x1c, and WML_ATTR_MULTIPLE_FALSE and
     * WML_TAG_TABLE are both 0x1f.
     */
    private static final byte WML_ATTR_ACCEPT_CHARSET = 0x05;
    private static final byte WML_ATTR_ALIGN = 0x52;
    /**
     * Codes whose names include a value are registered with addAttributePrefixToken, so one byte
     * stands for the attribute name together with the start of its value.
     */
    private static final byte WML_ATTR_ALIGN_BOTTOM = 0x06;
    private static final byte WML_ATTR_ALIGN_CENTER = 0x07;
    private static final byte WML_ATTR_ALIGN_LEFT = 0x08;
    private static final byte WML_ATTR_ALIGN_MIDDLE = 0x09;
    private static final byte WML_ATTR_ALIGN_RIGHT = 0x0a;
    private static final byte WML_ATTR_ALIGN_TOP = 0x0b;
    private static final byte WML_ATTR_ALT = 0x0c;
    private static final byte WML_ATTR_CACHE_CONTROL_NO_CACHE = 0x64;
    private static final byte WML_ATTR_COLUMNS = 0x53;
    private static final byte WML_ATTR_CONTENT = 0x0d;
    private static final byte WML_ATTR_CONTENT_VND_WAP_WMLC = 0x5c;
    private static final byte WML_ATTR_DOMAIN = 0x0f;
    private static final byte WML_ATTR_EMPTYOK_TRUE = 0x11;
    private static final byte WML_ATTR_EMPTYOK_FALSE = 0x10;
    private static final byte WML_ATTR_ENCTYPE = 0x5f;
    private static final byte WML_ATTR_ENCTYPE_URL_ENCODED = 0x60;
    private static final byte WML_ATTR_ENCTYPE_MULTIPART_FORM_DATA = 0x61;
    private static final byte WML_ATTR_FORMAT = 0x12;
    private static final byte WML_ATTR_FORUA_FALSE = 0x56;
    private static final byte WML_ATTR_FORUA_TRUE = 0x57;
    private static final byte WML_ATTR_HEIGHT = 0x13;
    private static final byte WML_ATTR_HREF = 0x4a;
    private static final byte WML_ATTR_HSPACE = 0x14;
    private static final byte WML_ATTR_HTTP_EQUIV = 0x5a;
    private static final byte WML_ATTR_HTTP_EQUIV_CONTENT_TYPE = 0x5b;
    private static final byte WML_ATTR_HTTP_EQUIV_EXPIRES = 0x5d;
    private static final byte WML_ATTR_ID = 0x55;
    private static final byte WML_ATTR_IVALUE = 0x15;
    private static final byte WML_ATTR_INAME = 0x16;
    private static final byte WML_ATTR_LABEL = 0x18;
    private static final byte WML_ATTR_LOCALSRC = 0x19;
    private static final byte WML_ATTR_MAXLENGTH = 0x1a;
    private static final byte WML_ATTR_MULTIPLE_FALSE = 0x1f;
    private static final byte WML_ATTR_MULTIPLE_TRUE = 0x20;
    private static final byte WML_ATTR_NAME = 0x21;
    private static final byte WML_ATTR_NEWCONTEXT_FALSE = 0x22;
    private static final byte WML_ATTR_NEWCONTEXT_TRUE = 0x23;
    private static final byte WML_ATTR_ONENTERBACKWARD = 0x25;
    private static final byte WML_ATTR_ONENTERFORWARD = 0x26;
    private static final byte WML_ATTR_ONPICK = 0x24;
    private static final byte WML_ATTR_ONTIMER = 0x27;
    private static final byte WML_ATTR_OPTIONAL_FALSE = 0x28;
    private static final byte WML_ATTR_OPTIONAL_TRUE = 0x29;
    private static final byte WML_ATTR_PATH = 0x2a;
    private static final byte WML_ATTR_SCHEME = 0x2e;
    private static final byte WML_ATTR_SCHEME_HTTP = 0x4b;
    private static final byte WML_ATTR_SCHEME_HTTPS = 0x4c;
    private static final byte WML_ATTR_SENDREFERER_FALSE = 0x2f;
    private static final byte WML_ATTR_SENDREFERER_TRUE = 0x30;
    private static final byte WML_ATTR_SIZE = 0x31;
    private static final byte WML_ATTR_SRC = 0x32;
    private static final byte WML_ATTR_SRC_HTTP = 0x58;
    private static final byte WML_ATTR_SRC_HTTPS = 0x59;
    private static final byte WML_ATTR_TABINDEX = 0x35;
    private static final byte WML_ATTR_TITLE_11 = 0x36;
    private static final byte WML_ATTR_TYPE = 0x37;
    private static final byte WML_ATTR_TYPE_ACCEPT = 0x38;
    private static final byte WML_ATTR_TYPE_DELETE = 0x39;
    private static final byte WML_ATTR_TYPE_HELP = 0x3a;
    private static final byte WML_ATTR_TYPE_PASSWORD = 0x3b;
    private static final byte WML_ATTR_TYPE_ONPICK = 0x3c;
    private static final byte WML_ATTR_TYPE_ONENTERBACKWARD = 0x3d;
    private static final byte WML_ATTR_TYPE_ONENTERFORWARD = 0x3e;
    private static final byte WML_ATTR_TYPE_ONTIMER = 0x3f;
    private static final byte WML_ATTR_TYPE_OPTIONS = 0x45;
    private static final byte WML_ATTR_TYPE_PREV = 0x46;
    private static final byte WML_ATTR_TYPE_RESET = 0x47;
    private static final byte WML_ATTR_TYPE_TEXT = 0x48;
    private static final byte WML_ATTR_TYPE_VND = 0x49;
    private static final byte WML_ATTR_VALUE = 0x4d;
    private static final byte WML_ATTR_VSPACE = 0x4e;
    private static final byte WML_ATTR_WIDTH = 0x4f;
    private static final byte WML_ATTR_XML_LANG = 0x50;
    private static final byte WML_ATTR_XML_SPACE_PRESERVE = 0x62;
    private static final byte WML_ATTR_XML_SPACE_DEFAULT = 0x63;

    /**
     * Declared apart from the groups above but used the same way: WML_TAG_SETVAR goes into the tag
     * table, the others into the attribute table.
     */
    private static final byte WML_TAG_SETVAR = 0x3e;
    private static final byte WML_ATTR_ACCESSKEY = 0x5e;
    private static final byte WML_ATTR_CLASS = 0x54;
    private static final byte WML_ATTR_HTTP_POST = 0x1c;
    private static final byte WML_ATTR_HTTP_GET = 0x1b;
    private static final byte WML_ATTR_MODE_NOWRAP = 0x1d;
    private static final byte WML_ATTR_MODE_WRAP = 0x1e;
    private static final byte WML_ATTR_ORDERED_TRUE = 0x33;
    private static final byte WML_ATTR_ORDERED_FALSE = 0x34;

    static {
        // Tags, then attributes, then value-substitution tokens; each group goes to its own table,
        // so the order between groups does not matter.
        addPredefinedToken("a", WML_TAG_A);
        addPredefinedToken("anchor", WML_TAG_ANCHOR);
        addPredefinedToken("access", WML_TAG_ACCESS);
        addPredefinedToken("b", WML_TAG_B);
        addPredefinedToken("big", WML_TAG_BIG);
        addPredefinedToken("br", WML_TAG_BR);
        addPredefinedToken("card", WML_TAG_CARD);
        addPredefinedToken("do", WML_TAG_DO);
        addPredefinedToken("em", WML_TAG_EM);
        addPredefinedToken("fieldset", WML_TAG_FIELDSET);
        addPredefinedToken("go", WML_TAG_GO);
        addPredefinedToken("head", WML_TAG_HEAD);
        addPredefinedToken("i", WML_TAG_I);
        addPredefinedToken("img", WML_TAG_IMG);
        addPredefinedToken("input", WML_TAG_INPUT);
        addPredefinedToken("meta", WML_TAG_META);
        addPredefinedToken("noop", WML_TAG_NOOP);
        addPredefinedToken("p", WML_TAG_P);
        addPredefinedToken("postfield", WML_TAG_POSTFIELD);
        addPredefinedToken("pre", WML_TAG_PRE);
        addPredefinedToken("prev", WML_TAG_PREV);
        addPredefinedToken("onevent", WML_TAG_ONEVENT);
        addPredefinedToken("optgroup", WML_TAG_OPTGROUP);
        addPredefinedToken("option", WML_TAG_OPTION);
        addPredefinedToken("refresh", WML_TAG_REFRESH);
        addPredefinedToken("select", WML_TAG_SELECT);
        addPredefinedToken("setvar", WML_TAG_SETVAR);
        addPredefinedToken("small", WML_TAG_SMALL);
        addPredefinedToken("strong", WML_TAG_STRONG);
        addPredefinedToken("table", WML_TAG_TABLE);
        addPredefinedToken("td", WML_TAG_TD);
        addPredefinedToken("template", WML_TAG_TEMPLATE);
        addPredefinedToken("timer", WML_TAG_TIMER);
        addPredefinedToken("tr", WML_TAG_TR);
        addPredefinedToken("u", WML_TAG_U);
        addPredefinedToken("wml", WML_TAG_WML);

        // Entries added this way have an empty prefix and accept any value: accept-charset="utf-8"
        // becomes WML_ATTR_ACCEPT_CHARSET followed by the bytes encodeAttributeValue produces for
        // "utf-8".
        addAttributeToken("accept-charset", WML_ATTR_ACCEPT_CHARSET);
        addAttributeToken("accesskey", WML_ATTR_ACCESSKEY);
        // align gets an empty-prefix fallback plus six value prefixes. align="left" matches left
        // with nothing left over and becomes the single byte WML_ATTR_ALIGN_LEFT; align="justify"
        // matches only the empty prefix and becomes WML_ATTR_ALIGN plus the encoded text.
        // Equal-length prefixes such as bottom, center and middle can never both match one value,
        // so their relative order in the set does not matter.
        addAttributeToken("align", WML_ATTR_ALIGN);
        addAttributePrefixToken("align", "bottom", WML_ATTR_ALIGN_BOTTOM);
        addAttributePrefixToken("align", "center", WML_ATTR_ALIGN_CENTER);
        addAttributePrefixToken("align", "left", WML_ATTR_ALIGN_LEFT);
        addAttributePrefixToken("align", "middle", WML_ATTR_ALIGN_MIDDLE);
        addAttributePrefixToken("align", "right", WML_ATTR_ALIGN_RIGHT);
        addAttributePrefixToken("align", "top", WML_ATTR_ALIGN_TOP);
        addAttributeToken("alt", WML_ATTR_ALT);
        // cache-control has no empty-prefix entry, so a value such as "max-age=0" makes
        // encodeAttribute throw IllegalTokenException.
        addAttributePrefixToken("cache-control", "no-cache", WML_ATTR_CACHE_CONTROL_NO_CACHE);
        addAttributeToken("class", WML_ATTR_CLASS);
        addAttributeToken("columns", WML_ATTR_COLUMNS);
        addAttributeToken("content", WML_ATTR_CONTENT);
        // The long prefix is tried before the empty one:
        // content="application/vnd.wap.wmlc;charset=utf-8" becomes WML_ATTR_CONTENT_VND_WAP_WMLC
        // followed by encoded "utf-8", while other values fall to WML_ATTR_CONTENT.
        addAttributePrefixToken("content", "application/vnd.wap.wmlc;charset=", WML_ATTR_CONTENT_VND_WAP_WMLC);
        addAttributeToken("domain", WML_ATTR_DOMAIN);
        // Matching uses case-sensitive startsWith, so emptyok="TRUE" matches neither entry and
        // throws; the same holds for every attribute registered only with value prefixes.
        addAttributePrefixToken("emptyok", "true", WML_ATTR_EMPTYOK_TRUE);
        addAttributePrefixToken("emptyok", "false", WML_ATTR_EMPTYOK_FALSE);
        addAttributeToken("enctype", WML_ATTR_ENCTYPE);
        addAttributePrefixToken("enctype", "application/x-www-form-urlencoded", WML_ATTR_ENCTYPE_URL_ENCODED);
        addAttributePrefixToken("enctype", "multipart/form-data", WML_ATTR_ENCTYPE_MULTIPART_FORM_DATA);
        addAttributeToken("format", WML_ATTR_FORMAT);
        addAttributePrefixToken("forua", "false", WML_ATTR_FORUA_FALSE);
        addAttributePrefixToken("forua", "true", WML_ATTR_FORUA_TRUE);
        addAttributeToken("height", WML_ATTR_HEIGHT);
        addAttributeToken("href", WML_ATTR_HREF);
        addAttributePrefixToken("href", "http://", WML_ATTR_SCHEME_HTTP);
        addAttributePrefixToken("href", "https://", WML_ATTR_SCHEME_HTTPS);
        addAttributeToken("hspace", WML_ATTR_HSPACE);
        // Registering the empty prefix directly has the same effect as addAttributeToken.
        // Content-Type and Expires are tried first but case-sensitively, so
        // http-equiv="content-type" falls back to WML_ATTR_HTTP_EQUIV with the whole value
        // encoded.
        addAttributePrefixToken("http-equiv", "", WML_ATTR_HTTP_EQUIV);
        addAttributePrefixToken("http-equiv", "Content-Type", WML_ATTR_HTTP_EQUIV_CONTENT_TYPE);
        addAttributePrefixToken("http-equiv", "Expires", WML_ATTR_HTTP_EQUIV_EXPIRES);
        addAttributeToken("id", WML_ATTR_ID);
        addAttributeToken("ivalue", WML_ATTR_IVALUE);
        addAttributeToken("iname", WML_ATTR_INAME);
        addAttributeToken("label", WML_ATTR_LABEL);
        addAttributeToken("localsrc", WML_ATTR_LOCALSRC);
        addAttributeToken("maxlength", WML_ATTR_MAXLENGTH);
        // Only lowercase get and post are accepted, so method="GET" throws; a value such as
        // "posting" still matches post and sends "ing" on as value text.
        addAttributePrefixToken("method", "get", WML_ATTR_HTTP_GET);
        addAttributePrefixToken("method", "post", WML_ATTR_HTTP_POST);
        addAttributePrefixToken("mode", "nowrap", WML_ATTR_MODE_NOWRAP);
        addAttributePrefixToken("mode", "wrap", WML_ATTR_MODE_WRAP);
        addAttributePrefixToken("multiple", "false", WML_ATTR_MULTIPLE_FALSE);
        addAttributePrefixToken("multiple", "true", WML_ATTR_MULTIPLE_TRUE);
        addAttributeToken("name", WML_ATTR_NAME);
        addAttributePrefixToken("newcontext", "false", WML_ATTR_NEWCONTEXT_FALSE);
        addAttributePrefixToken("newcontext", "true", WML_ATTR_NEWCONTEXT_TRUE);
        addAttributeToken("onenterbackward", WML_ATTR_ONENTERBACKWARD);
        addAttributeToken("onenterforward", WML_ATTR_ONENTERFORWARD);
        addAttributeToken("onpick", WML_ATTR_ONPICK);
        addAttributeToken("ontimer", WML_ATTR_ONTIMER);
        addAttributePrefixToken("optional", "false", WML_ATTR_OPTIONAL_FALSE);
        addAttributePrefixToken("optional", "true", WML_ATTR_OPTIONAL_TRUE);
        addAttributeToken("path", WML_ATTR_PATH);
        addAttributeToken("scheme", WML_ATTR_SCHEME);
        addAttributePrefixToken("sendreferer", "false", WML_ATTR_SENDREFERER_FALSE);
        addAttributePrefixToken("sendreferer", "true", WML_ATTR_SENDREFERER_TRUE);
        addAttributeToken("size", WML_ATTR_SIZE);
        addAttributeToken("src", WML_ATTR_SRC);
        addAttributePrefixToken("src", "http://", WML_ATTR_SRC_HTTP);
        addAttributePrefixToken("src", "https://", WML_ATTR_SRC_HTTPS);
        addAttributePrefixToken("ordered", "true", WML_ATTR_ORDERED_TRUE);
        addAttributePrefixToken("ordered", "false", WML_ATTR_ORDERED_FALSE);
        addAttributeToken("tabindex", WML_ATTR_TABINDEX);
        addAttributeToken("title", WML_ATTR_TITLE_11);
        addAttributeToken("type", WML_ATTR_TYPE);
        // type has the most prefixes; ordered by length, type="onenterbackward" is tested against
        // the fifteen-character prefix before shorter ones and becomes one byte, and
        // type="vnd.custom" becomes WML_ATTR_TYPE_VND plus encoded "custom".
        addAttributePrefixToken("type", "accept", WML_ATTR_TYPE_ACCEPT);
        addAttributePrefixToken("type", "delete", WML_ATTR_TYPE_DELETE);
        addAttributePrefixToken("type", "help", WML_ATTR_TYPE_HELP);
        addAttributePrefixToken("type", "password", WML_ATTR_TYPE_PASSWORD);
        addAttributePrefixToken("type", "onpick", WML_ATTR_TYPE_ONPICK);
        addAttributePrefixToken("type", "onenterbackward", WML_ATTR_TYPE_ONENTERBACKWARD);
        addAttributePrefixToken("type", "onenterforward", WML_ATTR_TYPE_ONENTERFORWARD);
        addAttributePrefixToken("type", "ontimer", WML_ATTR_TYPE_ONTIMER);
        addAttributePrefixToken("type", "options", WML_ATTR_TYPE_OPTIONS);
        addAttributePrefixToken("type", "prev", WML_ATTR_TYPE_PREV);
        addAttributePrefixToken("type", "reset", WML_ATTR_TYPE_RESET);
        addAttributePrefixToken("type", "text", WML_ATTR_TYPE_TEXT);
        addAttributePrefixToken("type", "vnd.", WML_ATTR_TYPE_VND);
        addAttributeToken("value", WML_ATTR_VALUE);
        addAttributeToken("vspace", WML_ATTR_VSPACE);
        addAttributeToken("width", WML_ATTR_WIDTH);
        addAttributeToken("xml:lang", WML_ATTR_XML_LANG);
        // xml:space has no fallback, so any value not starting with preserve or default throws.
        addAttributePrefixToken("xml:space", "preserve", WML_ATTR_XML_SPACE_PRESERVE);
        addAttributePrefixToken("xml:space", "default", WML_ATTR_XML_SPACE_DEFAULT);

        // prefix tokens for storage optimization
        addPrefixToken(".com/", 0x85);
        // These tokens apply anywhere in an attribute value's remaining text, not only at its
        // start. Every code in this group is above 0x7f, so the cast to byte stores a negative
        // value whose low eight bits are still the code.
        addPrefixToken(".edu/", 0x86);
        addPrefixToken(".net/", 0x87);
        addPrefixToken(".org/", 0x88);
        addPrefixToken("accept", 0x89);
        addPrefixToken("bottom", 0x8a);
        addPrefixToken("clear", 0x8b);
        addPrefixToken("delete", 0x8c);
        addPrefixToken("help", 0x8d);
        addPrefixToken("http://", 0x8e);
        addPrefixToken("http://www.", 0x8f);
        addPrefixToken("https://", 0x90);
        addPrefixToken("https://www.", 0x91);
        addPrefixToken("middle", 0x93);
        addPrefixToken("nowrap", 0x94);
        // onenterbackward and onenterforward share their first seven characters and then differ,
        // so at most one matches at a given index.
        addPrefixToken("onenterbackward", 0x96);
        addPrefixToken("onenterforward", 0x97);
        addPrefixToken("onpick", 0x95);
        addPrefixToken("ontimer", 0x98);
        addPrefixToken("options", 0x99);
        addPrefixToken("password", 0x9a);
        addPrefixToken("reset", 0x9b);
        addPrefixToken("text", 0x9d);
        // indexOf finds names inside words too: remaining text "laptop" becomes inline "lap" and
        // the top token, and "clearly" becomes the clear token and inline "ly".
        addPrefixToken("top", 0x9e);
        addPrefixToken("unknown", 0x9f);
        // Earliest index wins before length: in "nowrap", nowrap is found at 0 and wrap at 2, so
        // the nowrap token is chosen; in "unwrap" only wrap matches and "un" is written inline
        // first.
        addPrefixToken("wrap", 0xa0);
        addPrefixToken("www.", 0xa1);
    }
}
