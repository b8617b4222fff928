/*
 * Builds complete HTML page strings for the app's web views. A lazily created singleton reads a
 * stylesheet from a raw resource once and appends a link-color rule taken from the tint color.
 * Every page passes through htmlHeader, which puts that CSS in the head, and through htmlFooter,
 * which adds a jQuery script tag. The public wrap methods build the body between the two, most of
 * them through wrapTitleContentCSS. Static helpers strip or decode HTML with Android's Html class,
 * and an instance helper removes a URL scheme prefix.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Cobranding;
import com.peldaria.qummute.model.FAQ;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.HelpTopic;
import com.peldaria.qummute.model.LegalDocument;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Message;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.model.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/*
 * This class creates an instance of an HTML object that can be used elsewhere
 * in our APP to build the HTML pages it displays.
 */
public class HTML {

    private static final String TAG = "QM_HTML";

    // Singleton
    private static HTML sHTML = null;

    /**
     * The instance is built on the first call, using that call's context. Later calls ignore their
     * context argument and return the same object, so the stylesheet is read only once per
     * process.
     */
    public static HTML get(Context context) {

        if (sHTML == null) {
            sHTML = new HTML(context);
        }

        return sHTML;
    }

    // Our HTML stylings
    private String mCSS;

    /**
     * The stylesheet is built once here and kept in mCSS for every page. Resources come from the
     * application context, so a caller's Activity context isn't held through them.
     */
    private HTML(Context context) {

        // read in styles from raw file
        Resources res = context.getApplicationContext().getResources();
        InputStream inputStream = res.openRawResource(R.raw.styles);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        StringBuilder styles = new StringBuilder();
        String line;
        try {
            // readLine drops line terminators, so the stylesheet becomes one long line. If an
            // IOException occurs, reading stops and whatever was read so far is kept.
            while ((line = bufferedReader.readLine()) != null) {
                styles.append(line);
            }
        } catch (IOException e) {
            // DO NOTHING...
        }

        // apply color tint from resources
        if (styles.length() > 0) {

            // The link rule is added only when something was read. If the raw file is empty or
            // fails at once, mCSS stays empty and htmlHeader then adds no base CSS at all. The
            // selector matches links inside article elements only.
            styles.append("article a {");
            styles.append("color:");
            // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six uppercase hex
            // digits. For example, a color int of 0xFF3366CC becomes #3366CC.
            styles.append(String.format("#%06X", (0xFFFFFF & context.getApplicationContext().getResources().getColor(R.color.colorTint))));
            styles.append("; ");
            styles.append("text-decoration: none;");
            styles.append("}");
        }

        mCSS = styles.toString();
    }

    /**
     * Opens html, head and style, and leaves body open for htmlFooter to close. The base CSS goes
     * first and the page-specific css after it, so by the CSS cascade a page rule overrides a base
     * rule of equal specificity. A null or empty css adds nothing.
     */
    private String htmlHeader(String css) {

        // add html, head, & style
        StringBuilder html = new StringBuilder();
        html.append("<html>");
        html.append("<head>");
        html.append("<style>");
        if (mCSS != null && mCSS.length() > 0) {
            html.append(this.mCSS);
        }

        // add specific CSS
        if (css != null && css.length() > 0) {
            html.append(css);
        }

        // close with style, head, and begin body
        html.append("</style>");
        html.append("</head>");
        html.append("<body>");

        return html.toString();
    }

    /**
     * Adds the jQuery script before the caller's javascript, so that inline script can use jQuery
     * once the blocking script tag has loaded. A null or empty javascript adds only the library
     * tag.
     */
    private String htmlFooter(String javascript) {

        // close with body and html
        StringBuilder html = new StringBuilder();

        html.append("");
        html.append("<script src='");
        html.append("https://ajax.googleapis.com/ajax/libs/jquery/2.1.1/jquery.min.js");
        html.append("'></script>");

        if (javascript != null && javascript.length() > 0) {
            html.append(javascript);
        }

        html
            .append("</body>")
            .append("<html>");

        return html.toString();
    }

    /**
     * Wraps the optional title in h3 and appends the content verbatim, all inside article, so the
     * tint link rule from the constructor applies to links in the content. A null or empty title
     * or content is skipped, and both missing gives an empty article.
     */
    private String wrapTitleContentCSS(String title, String content, String css) {

        // generate HTML header
        StringBuilder html = new StringBuilder();
        html.append(htmlHeader(css));

        // create article div
        html.append("<article>");

        // Optional title
        if (title != null && title.length() > 0) {
            html.append("<h3>");
            html.append(title);
            html.append("</h3>");
        }

        // Optional content
        if (content != null && content.length() > 0) {
            html.append(content);
        }

        // close out article
        html.append("</article>");

        // generate HTML footer and return
        html.append(htmlFooter(null));
        return html.toString();
    }

    /**
     * Unlike wrapTitleContentCSS, this adds no article element. Links in the about text therefore
     * don't get the tint color rule, only whatever the base or given css sets.
     */
    public String wrapSpecialEventAbout(String about, String css) {

        // generate HTML header
        StringBuilder html = new StringBuilder();
        html.append(htmlHeader(css));

        // Optional content
        if (about != null && about.length() > 0) {
            html.append(about);
        }

        // generate HTML footer and return
        html.append(htmlFooter(null));
        return html.toString();
    }

    public String wrapSpecialEventRulesPrizes(String rulesPrizes, String css) {

        // Has no title, so only the rules and prizes content and the extra css appear in the
        // article.
        return wrapTitleContentCSS(null, rulesPrizes, css);
    }

    public String placeholderContent() {

        // Returns a page with the base CSS, an empty article and the footer script.
        return wrapTitleContentCSS(null, null, null);
    }

    /**
     * Builds a coupon page as nested tables. A null reward, or one without a mobile coupon, yields
     * only the header and footer. Otherwise the first row holds the provider logo, and the second
     * row holds either a voucher image or a text coupon with its code, expiry, barcode, usage,
     * terms and locations.
     */
    public String wrapMobileCoupon(Reward reward) {

        // generate HTML header
        StringBuilder html = new StringBuilder();
        html.append(htmlHeader(null));

        // verify reward contains mobile coupon
        if (reward != null && reward.getMobileCoupon() != null) {

            // wrap in table and row
            html.append("<table id='mobile_coupon_main_table'>");
            html.append("<tr>");

            // wrap provider logo in a larger cell
            if (reward.getProvider() != null && reward.getProvider().getLogoLarge() != null && reward.getProvider().getLogoLarge().length() > 0) {

                html.append("<td>");
                html.append("<img src='");
                html.append(reward.getProvider().getLogoLarge());
                html.append("' class='provider_logo' alt='");
                html.append(reward.getProvider().getName());
                html.append(" logo' title='");
                html.append(reward.getProvider().getName());
                html.append(" logo' />");


                // extra badge image for provider 1002
                if (reward.getProvider().getProviderId() == Globals.REWARD_PROVIDER_ENTERTAINMENT) {

                    html.append("<img src='");
                    html.append("https://assets.example/retailer/10/1084/F108417.gif");
                    html.append("' style='float:right;' />");
                }

                html.append("</td>");

            } else {

                html.append("<td><img src='https://assets.example/images/logo@2x.png' class='provider_logo' alt='logo' title='logo' /></td>");
            }

            html.append("</tr>");

            // wrap coupon in a new row
            html.append("<tr>");

            // create a new cell for the coupon
            html.append("<td>");

            // check if we have an image coupon
            if (reward.getMobileCoupon().getVoucher() != null && reward.getMobileCoupon().getVoucher().length() > 0) {

                // create a new row for the coupon image
                html.append("<tr>");
                html.append("<td><img src='");
                html.append(reward.getMobileCoupon().getVoucher());
                html.append("' style='max-width:100%;' alt='coupon' title='coupon' /></td>");
                html.append("</tr>");

            } else {

                // wrap coupon in a nested table - this contains the effect
                html.append("<table id='mobile_coupon_dotted_line_table'>");
                html.append("<tr>");
                html.append("<td>");

                // wrap coupon in a nested table
                html.append("<table id='mobile_coupon_inner_table'>");

                // Add title & vendor logo after the mobile_coupon_title_row
                html.append("<tr id='mobile_coupon_title_row'>");
                html.append("<td>");
                html.append(reward.getName());
                html.append("</td>");
                html.append("<td><img src='");
                html.append(reward.getLogo());
                html.append("' alt='logo' title='logo' /></td>");
                html.append("</tr>");

                // Add the name of the coupon
                html.append("<tr>");
                html.append("<td colspan='2'>Coupon for ");
                html.append(reward.getMobileCoupon().fullName());
                html.append("<br />");

                // Only the first non-empty of promo code, data and random is shown, in that order.
                // The first two are labelled "Code:" and random is labelled "Coupon:". If all
                // three are empty, no code line appears.
                if (reward.getMobileCoupon().getPromoCode() != null && reward.getMobileCoupon().getPromoCode().length() > 0) {

                    html.append("Code: ");
                    html.append(reward.getMobileCoupon().getPromoCode());
                }
                else if (reward.getMobileCoupon().getData() != null && reward.getMobileCoupon().getData().length() > 0) {

                    html.append("Code: ");
                    html.append(reward.getMobileCoupon().getData());
                }
                else if (reward.getMobileCoupon().getRandom() != null && reward.getMobileCoupon().getRandom().length() > 0) {

                    html.append("Coupon: ");
                    html.append(reward.getMobileCoupon().getRandom());
                }

                // The expiry line appears only when an expiry is set, and its text comes from
                // Format.dateWithTimeZoneId.
                if (reward.getMobileCoupon().getExpiry() != null) {

                    // Add the expiration
                    html.append("<br />");
                    html.append("Expires: ");
                    html.append(Format.get().dateWithTimeZoneId(reward.getMobileCoupon().getExpiry(), -1));
                }

                html.append("</td>");
                html.append("</tr>");


                // Do we have a barcode to render?
                if ((reward.getMobileCoupon().getBarcodeImage() != null && reward.getMobileCoupon().getBarcodeImage().length() > 0) ||
                        (reward.getMobileCoupon().getBarcodeText() != null && reward.getMobileCoupon().getBarcodeText().length() > 0)) {

                    html.append("<tr>");
                    html.append("<td colspan='2' class='barcode_text'>");

                    if (reward.getMobileCoupon().getBarcodeImage() != null && reward.getMobileCoupon().getBarcodeImage().length() > 0) {

                        html.append("<img src='");
                        html.append(reward.getMobileCoupon().getBarcodeImage());
                        html.append("' />");
                    }
                    else {

                        // Print the coupon text
                        html.append(reward.getMobileCoupon().getBarcodeText());
                    }
                }

                // The usage row is added only for non-empty usage text and uses the gray class.
                if (reward.getMobileCoupon().getUsage() != null && reward.getMobileCoupon().getUsage().length() > 0) {

                    // Add the usage
                    html.append("<tr>");
                    html.append("<td colspan='2' class='gray'>");
                    html.append(reward.getMobileCoupon().getUsage());
                    html.append("</td>");
                    html.append("</tr>");
                }

                // Add the terms
                html.append("<tr>");
                html.append("<td colspan='2' class='gray'>");
                html.append(reward.getTerms());
                html.append("</td>");

                // Are we supposed to display any locations?
                if (reward.getMobileCoupon().isShowLocations() && reward.getLocations() != null && reward.getLocations().size() > 0) {

                    html.append("<tr>");
                    html.append("<td colspan='2' class='gray'>");
                    html.append("<strong>Valid only at these locations:</strong><br />");

                    // create individual locations
                    for (Location location : reward.getLocations()) {

                        html.append(location.getAddress().getStreet());
                        html.append(", ");
                        html.append(location.getAddress().getCity());
                        html.append(" ");
                        html.append(location.getAddress().getState());
                        html.append("<br />");

                        html.append("");

                        html.append("");
                    }

                    html.append("</td>");
                    html.append("</tr>");
                }

                // close out the coupon content table
                html.append("</table>");

                html.append("</td>");
                html.append("</tr>");

                // close the dotted line table
                html.append("</table>");
            }

            // Close out the main table
            html.append("</td>");
            html.append("</tr>");
            html.append("</table>");
        }

        // generate HTML footer and return
        html.append(htmlFooter(null));
        return html.toString();
    }

    public String wrapFAQ(FAQ faq) {

        // The question becomes the h3 title and the answer the article content. No extra CSS is
        // added.
        return wrapTitleContentCSS(faq.getQuestion(), faq.getAnswer(), null);
    }

    public String wrapHelpTopic(HelpTopic helpTopic) {

        // The topic title becomes the h3 and its content the article body.
        return wrapTitleContentCSS(helpTopic.getTitle(), helpTopic.getContent(), null);
    }

    public String wrapLegalDocument(LegalDocument legalDocument) {

        // Legal text is shown without a title line.
        return wrapTitleContentCSS(null, legalDocument.getContent(), null);
    }

    /**
     * Returns the message body in an article. When a reply email is present, a mailto link styled
     * as a REPLY button is appended. The subject and body of that link are percent-encoded piece
     * by piece. The literal %0A sequences are encoded newlines, added outside Uri.encode so they
     * aren't encoded a second time.
     */
    public String wrapMessage(Context context, Message message) {

        // Add the reply button
        String messageBody = message.getBody();

        // check for Reply-To email
        if (message.getReplyEmail() != null && message.getReplyEmail().length() > 0) {

            // initialize signature
            String signature = "";

            // signature for logged in user
            if (User.get(context).isLoggedIn()) {

                signature += "%0A%0A";
                signature += Uri.encode(User.get(context).getFirstName() + " " + User.get(context).getLastName() + " (" + User.get(context).getUserName() + ")");

                if (User.get(context).getPrimaryEmail() != null && User.get(context).getPrimaryEmail().length() > 0) {
                    signature += "%0A";
                    signature += Uri.encode(User.get(context).getPrimaryEmail());
                }

                if (User.get(context).getSecondaryEmail() != null && User.get(context).getSecondaryEmail().length() > 0) {
                    signature += "%0A";
                    signature += Uri.encode(User.get(context).getSecondaryEmail());
                }
            }

            // include the original message
            signature += "%0A%0A";
            signature += Uri.encode("------ ORIGINAL MESSAGE ------");
            signature += "%0A%0A";
            // The quoted original is the message body with its HTML stripped, so the email client
            // receives plain text.
            signature += Uri.encode(removeHTMLFromString(message.getBody()));

            // add button
            messageBody += "<br />";
            messageBody += "<a href=\"mailto:";
            messageBody += message.getReplyEmail();
            messageBody += "?subject=";
            // For example, a subject of "Trip update" becomes RE%3A%20Trip%20update, because
            // Uri.encode encodes both the colon and the space.
            messageBody += Uri.encode("RE: " + message.getSubject());
            messageBody += "&body=";
            messageBody += signature;
            messageBody += "\"><button style=\"width:130px; height:40px; font-size:1em; border-radius:6px; background:none; box-shadow:none; border:1px solid gray;\">REPLY</button></a>";
        }

        // The reply anchor sits inside the article, so it gets the tint color and no underline
        // from the constructor's rule.
        return wrapTitleContentCSS(null, messageBody, null);
    }

    /**
     * Chooses the CSS and HTML pair whose id matches cobrandId, checking the first id before the
     * second. An id matching neither gives an empty body with only the base CSS and the h2 rule.
     * The body isn't wrapped in article, so the tint link rule doesn't apply to it.
     */
    public String wrapCobranding(int cobrandId) {

        // define our actual content
        String htmlCSS = "";
        String htmlBody = "";

        // check for our cobranding content
        if (cobrandId == Cobranding.get().getCobrandId1()) {

            // load from cobranding object
            htmlCSS = "" + Cobranding.get().getCSS1();
            htmlBody = "" + Cobranding.get().getHTML1();
        }
        else if (cobrandId == Cobranding.get().getCobrandId2()) {

            // load from cobranding object
            htmlCSS = "" + Cobranding.get().getCSS2();
            htmlBody = "" + Cobranding.get().getHTML2();
        }

        // wrap local HTML content in header/footer and return
        String html = "";
        // The h2-hiding rule is appended after the cobrand CSS, so it overrides an h2 display rule
        // of equal specificity in that CSS.
        html += htmlHeader(htmlCSS + "h2 {display: none;}");
        html += htmlBody;
        html += htmlFooter(null);
        return html;
    }

    public static String removeHTMLFromString(String HTMLString) {

        // Uses the one-argument legacy fromHtml. toString then keeps only the text, dropping all
        // spans. wrapMessage relies on this to quote a message body as plain text.
        return Html.fromHtml(HTMLString).toString();
    }

    public static Spanned decodeHTMLFromString(String HTMLString) {

        // The mode flag overload exists only from API 24 (N). Older devices fall back to the
        // one-argument form, which parses in legacy mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            return Html.fromHtml(HTMLString, Html.FROM_HTML_MODE_COMPACT);

        } else {

            return Html.fromHtml(HTMLString);
        }
    }

    // URL Protocols Array
    private List<String> mUrlProtocols;

    public String removeURLProtocolFromString(String urlString) {

        // verify global array is setup correctly
        if (mUrlProtocols == null) {

            // The prefix list is created on first use and reused afterwards.
            mUrlProtocols = new ArrayList<>();
            mUrlProtocols.add("http://");
            mUrlProtocols.add("https://");
            mUrlProtocols.add("ftp://");
            mUrlProtocols.add("mailto:");
        }

        for (String prefix : mUrlProtocols) {

            // check if url string contains this protocol
            if (urlString.contains(prefix)) {

                // replace in string, then verify for trailing slash
                urlString = urlString.replace(prefix, "");
                // The trailing slash is removed only when a prefix matched. A string with no
                // listed protocol keeps its slash.
                if (urlString.endsWith("/")) {
                    // remove trailing slash
                    urlString = urlString.substring(0, urlString.length() - 1);
                }

                // The loop stops after the first match, so later prefixes are not checked or
                // removed.
                break;
            }
        }

        return urlString;
    }

}
