package com.prirevia.wisuki.services
