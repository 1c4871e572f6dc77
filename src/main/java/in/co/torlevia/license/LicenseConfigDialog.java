/*
 * Builds an option dialog with an optional message, an optional product key field and one checkbox
 * per capability, each preselected from the current settings. On OK it writes the key, stores each
 * box as capability.<name>.enabled and then hands over to apply, which subclasses override to act
 * on the saved choices.
 */
package in.co.torlevia.license;

import in.co.torlevia.SahiProductType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * A dialog that shows the message, takes a product key into the product key file and the
 * capability choices into the user settings. Closing it, or its timeout, gives false.
 */
public class LicenseConfigDialog implements LicensePrompt {
    /**
     * Shared with subclasses, which compare it against the capabilities they asked for.
     */
    protected final List licensedProductTypes;
    /**
     * Keyed by capability fullName; a value that is found is shown in brackets after the label,
     * and a null map shows no dates.
     */
    protected final Map capabilityLicensedDates;
    /**
     * Milliseconds after which the dialog closes itself; zero or less means no limit.
     */
    private long timeout;

    public LicenseConfigDialog(List licensedProductTypes, Map capabilityLicensedDates) {
        this.licensedProductTypes = licensedProductTypes;
        this.capabilityLicensedDates = capabilityLicensedDates;
    }

    @Override
    public void setTimeout(long millis) {
        timeout = millis;
    }

    @Override
    public boolean show(List productTypes, boolean showKey, boolean isLicensedChange, String message, boolean configure) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        if (!Utils.isBlankOrNull(message)) panel.add(new JLabel(message));
        JTextField keyField = new JTextField(30);
        if (showKey) {
            panel.add(new JLabel("Product key:"));
            panel.add(keyField);
        }
        List<JCheckBox> boxes = new ArrayList<JCheckBox>();
        for (Object o : productTypes) {
            SahiProductType type = (SahiProductType) o;
            Object dates = capabilityLicensedDates == null ? null : capabilityLicensedDates.get(type.fullName);
            // For WEB with a dates value D, the label reads "Web capability (D)", and the box is
            // ticked when capability web is enabled in the settings.
            JCheckBox box = new JCheckBox(type + (dates == null ? "" : " (" + dates + ")"), Configuration.isCapabilityEnabled(type.capabilityName));
            boxes.add(box);
            panel.add(box);
        }
        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = pane.createDialog(configure ? "Configure License" : "License");
        if (timeout > 0) {
            // Disposing the dialog ends setVisible without a button choice, so getValue is not
            // OK_OPTION and show returns false.
            Timer timer = new Timer((int) timeout, e -> dialog.dispose());
            timer.setRepeats(false);
            timer.start();
        }
        // Blocks here, because the option pane's dialog is modal, until OK, Cancel, close or the
        // timer.
        dialog.setVisible(true);
        dialog.dispose();
        // getValue holds an Integer after a button press and something else, or null, after a
        // close; comparing through Integer.valueOf covers both.
        if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) return false;
        // The trimmed key is written only when the field was shown.
        if (showKey) Utils.writeFile(keyField.getText().trim(), Configuration.productKeyFilePath(), true);
        for (int i = 0; i < boxes.size(); i++) {
            // Boxes were added in productTypes order, so index i matches the box; the value stored
            // is "true" or "false".
            Configuration.setUserSetting("capability." + ((SahiProductType) productTypes.get(i)).capabilityName + ".enabled", "" + boxes.get(i).isSelected());
        }
        return apply(productTypes);
    }

    /**
     * What follows saved choices; here nothing more.
     */
    protected boolean apply(List productTypes) {
        return true;
    }
}
