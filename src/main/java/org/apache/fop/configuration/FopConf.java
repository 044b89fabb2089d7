package org.apache.fop.configuration;

/**
 * A FOP configuration element that can be given attributes and a text value.
 * It stands in FOP's package to reach the element that
 * {@link DefaultConfiguration} keeps package-private.
 */
public class FopConf extends DefaultConfiguration {

	public FopConf(String key) {
		super(key);
	}

	public void setAttribute(String name, String value) {
		// Writes straight into the DOM element behind this configuration.
		getElement().setAttribute(name, value);
	}

	public void setValue(String value) {
		// setTextContent replaces any existing child nodes with this one text.
		getElement().setTextContent(value);
	}

}
