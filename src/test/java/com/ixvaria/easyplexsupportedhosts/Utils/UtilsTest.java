/*
 * Checks JSUnpacker and Utils without Android or the network. A packed script is unpacked word by
 * word and compared with its source. A list of qualities is built with putModel and ordered with
 * sortMe.
 */
package com.ixvaria.easyplexsupportedhosts.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixvaria.easyplexsupportedhosts.Model.IxvaRiaSupportedHostsModel;

import java.util.ArrayList;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void unpacksPackedScriptToItsSource() {
        // Radix 62: "a" and "s" have empty keywords and stay, "b" to "d" stand for keywords 11 to 13.
        String packed = "eval(function(p,a,c,k,e,d){while(c--)if(k[c])p=p.replace(new RegExp('\\\\b'+c.toString(a)+'\\\\b','g'),k[c]);return p}"
                + "('0 a=1(\\'2\\');a.3({4:\"5://6.7/8/9.b\",c:\\'d\\\\\\'s\\'});',62,29,"
                + "'var|jwplayer|v|setup|file|https|cdn|example|x9a|master||m3u8|title|it|||||||||||||||'.split('|')))";
        // The payload's c:\'d\\\'s\' unescapes to c:'d\'s'. Then c and d, which are 12 and 13 in
        // base 62, become title and it.
        assertEquals("var a=jwplayer('v');a.setup({file:\"https://cdn.example/x9a/master.m3u8\",title:'it\\'s'});",
                new JSUnpacker(packed).unpack());
        // Plain code lacks the eval header, and a null text is rejected before any match, so both
        // give false.
        assertFalse(new JSUnpacker("var a=jwplayer('v');").detect());
        assertFalse(new JSUnpacker(null).detect());
    }

    @Test
    public void sortMeOrdersByResolutionHighestFirstAndUnnumberedLast() {
        ArrayList<IxvaRiaSupportedHostsModel> models = new ArrayList<>();
        for (String quality : new String[]{"Normal", "360p", "1080p", "Auto", "720p"}) {
            // Each URL ends in its quality, so none is empty and all five are added.
            Utils.putModel("https://cdn.example/" + quality, quality, models);
        }
        // putModel drops an empty url, which is why 480p is absent from the order below.
        Utils.putModel("", "480p", models);
        StringBuilder order = new StringBuilder();
        for (IxvaRiaSupportedHostsModel model : Utils.sortMe(models)) {
            order.append(model.getQuality()).append(' ');
        }
        // Normal and Auto have no number, so they sort last and keep their insertion order.
        assertEquals("1080p 720p 360p Normal Auto ", order.toString());
    }
}
