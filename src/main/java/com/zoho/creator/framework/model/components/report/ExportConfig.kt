/*
 * Holds the options for exporting a report: file type, password, PDF layout and header and footer
 * text by position. The margin setters clamp values to 0.0–1.0 and the scaling setter to 0–100, so
 * out-of-range input is stored as the nearest bound. Headers and footers live in LinkedHashMaps
 * keyed by "left", "center" or "right", which keep insertion order.
 */
package com.zoho.creator.framework.model.components.report

import kotlin.Pair

class ExportConfig (exportType : String) {
	companion object {
		/**
		 * Index 4 is "A4", which paperSize uses as its default.
		 */
		val PAPER_SIZES     = listOf( "A0", "A1", "A2", "A3", "A4", "A5", "B4", "B5", "letter", "legal", "tabloid")
		val FILE_TYPES      = listOf( "pdf", "csv", "tsv", "xml", "json", "xls")

	}
	var password             : String                                 = ""
	var isPasswordProtected  : Boolean                                = false

	var fileName             : String                                 = ""
	var exportType           : String                                 = exportType
	var pdfDisplayType       : Int                                    = 1
	var marginLeft           : Double                                 = 0.1
		set(value) {
			// Example: 1.5 is stored as 1.0 and -0.2 as 0.0.
			field = Math.max( 0.0, Math.min( value, 1.0))
		}
	var marginRight          : Double                                 = 0.1
		set(value) {
			field = Math.max( 0.0, Math.min( value, 1.0))
		}
	var marginTop            : Double                                 = 0.1
		set(value) {
			field = Math.max( 0.0, Math.min( value, 1.0))
		}
	var marginBottom         : Double                                 = 0.1
		set(value) {
			field = Math.max( 0.0, Math.min( value, 1.0))
		}

	var orientation          : String                                 = "portrait"
	var paperSize            : String                                 = PAPER_SIZES[4]

	var scalingType          : Int                                    = 1
	var scalingValue         : Int                                    = 100
		set(value) {
			// Example: 150 is stored as 100 and -5 as 0.
			field = Math.max( 0, Math.min( value, 100))
		}

	val headers              : MutableMap<String,Pair<String,String>> = LinkedHashMap<String,Pair<String,String>>()
	val footers              : MutableMap<String,Pair<String,String>> = LinkedHashMap<String,Pair<String,String>>()

	var filterType: Int = 3
	var selectedColumns : List<String>? = null

	fun setHeader( position : String, header : Pair<String,String>?) {
		when( position) {
			"center", "left", "right" -> {
				// A null header removes that position; positions other than the three listed are
				// ignored.
				if( header == null) this.headers.remove( position) else this.headers[position] = header
			}
		}
	}

	fun setFooter( position: String, footer : Pair<String,String>?)  {
		when( position) {
			"center", "left", "right" -> {
				// Same rules as setHeader: null removes the entry, and unknown positions change
				// nothing.
				if( footer == null) this.footers.remove( position) else this.footers[position] = footer
			}
		}
	}
}
