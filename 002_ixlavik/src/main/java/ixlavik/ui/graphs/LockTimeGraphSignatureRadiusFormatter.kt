/*
 * Wraps asSignatureRadius as a function object for formatting graph values.
 */
package ixlavik.ui.graphs

import eve.data.asSignatureRadius

private object LockTimeGraphSignatureRadiusFormatter : (Double) -> String by ::asSignatureRadius
