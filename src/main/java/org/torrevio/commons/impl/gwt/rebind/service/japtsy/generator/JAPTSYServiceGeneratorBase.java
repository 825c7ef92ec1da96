/*
 * Empty abstract base for service generators, adding nothing to JAPTSYGeneratorBase itself.
 */
package org.torrevio.commons.impl.gwt.rebind.service.japtsy.generator;

import org.torrevio.commons.impl.gwt.rebind.common.japtsy.generator.JAPTSYGeneratorBase;

abstract class JAPTSYServiceGeneratorBase extends JAPTSYGeneratorBase {

}
