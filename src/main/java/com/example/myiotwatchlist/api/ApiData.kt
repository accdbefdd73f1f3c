package com.example.myiotwatchlist.api
