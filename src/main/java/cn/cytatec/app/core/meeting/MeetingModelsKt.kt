package cn.cytatec.app.core.meeting
