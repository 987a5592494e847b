package com.example.hamdeltv

// Only the list type is used; no member is read.
class NotificationItem
