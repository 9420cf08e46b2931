package com.zoho.creator.ar.interfaces

/**
 * Registered on a model entity for its transformations; the entity reports none yet.
 */
interface ModelTranformationListener
