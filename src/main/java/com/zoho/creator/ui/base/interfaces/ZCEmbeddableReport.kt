/*
 * Report-specific subtype of ZCEmbeddableComponent that adds no members.
 */
package com.zoho.creator.ui.base.interfaces

interface ZCEmbeddableReport : ZCEmbeddableComponent {
}
