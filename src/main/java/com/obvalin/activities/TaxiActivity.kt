package com.obvalin.activities

/**
 * A taxi ride, changed the way any task is.
 */
class TaxiActivity : TaskDetailsActivity()
