package com.rm.frond

/** A direction a stick is pushed in; each stick direction can be bound like a key ([ControllerMap.stickKey]). */
enum class StickDirection { UP, DOWN, LEFT, RIGHT }
