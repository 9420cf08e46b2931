package com.zoho.creator.ui.form

/**
 * A value the connection form collects for its action; the form keeps a list of them while it
 * submits.
 */
class DashBoardValueForAction
