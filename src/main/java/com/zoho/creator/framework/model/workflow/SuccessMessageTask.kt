package com.zoho.creator.framework.model.workflow

/** A message shown in place of the default success message. */
class SuccessMessageTask(val message: String?) : Task
