package org.brarilio.svg2pdf;

import javax.accessibility.AccessibilityProvider;

/**
 * An accessibility provider that loads no assistive technology.
 */
public class EmptyAccessibilityProvider extends AccessibilityProvider {

	@Override
	public String getName() {
		return EmptyAccessibilityProvider.class.getName();
	}

	/**
	 * Intentionally empty, so no assistive technology gets started.
	 */
	@Override
	public void activate() {
	}

}
