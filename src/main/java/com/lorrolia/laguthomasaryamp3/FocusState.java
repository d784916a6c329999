package com.lorrolia.laguthomasaryamp3;

/**
 * Audio focus held by an AudioService.
 */
enum FocusState
{
    NoFocusNoDuck,
    NoFocusCanDuck,
    Focused
}
