package com.cyretix.pos.data

// Resolusi konflik unik.
enum class Conflict { NONE, IGNORE, REPLACE }
